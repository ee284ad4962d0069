/*
 * Modal message dialog built from a layout and the CustomDialog style, showing the given text in a
 * 90%-opaque window.
 */
package com.example.newbms.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.example.newbms.R;

/**
 * 自定义dialog
 */
public class CustomDialog extends Dialog {

    private String text = "";

    public CustomDialog(Context context, String text) {
        super(context, R.style.CustomDialog);
        this.text = text;
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
        }
        return true;
    }

	private void initView() {
		this.setContentView(R.layout.dialog_view);
		TextView message = findViewById(R.id.txt);
		message.setText(this.text);
		this.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		// The alpha applies to the whole dialog window, making it slightly translucent.
		layoutParams.alpha = 0.9f;
		this.getWindow().setAttributes(layoutParams);
        // This comes after setCanceledOnTouchOutside, so the dialog ends up not cancelable. Back
        // still closes it through onKeyDown, which calls dismiss directly.
        this.setCancelable(false);
	}
}
