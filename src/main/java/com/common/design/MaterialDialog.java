/*
 * Builds and shows a styled dialog. A Builder collects the title, the message, an optional content
 * view and two button texts with their listeners, and its show creates a MaterialDialog that holds
 * that Builder. The layout is inflated and filled in onCreate, which the platform runs when the
 * dialog is first shown, so every Builder setting must be made before show. Empty texts hide their
 * views, and each button click asks its listener whether to keep the dialog open.
 */
package com.common.design;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with a title, a message or a custom content view, and up to two buttons.
 * A button's listener returning false dismisses the dialog; returning true keeps it open.
 */
public class MaterialDialog extends Dialog {

    public interface OnClickListener {
        boolean onClick(DialogInterface dialog, int which);
    }

    /**
     * Read only in onCreate; the dialog keeps no copies of the values.
     */
    private final Builder mBuilder;

    private MaterialDialog(Builder builder) {
        super(builder.mContext, R.style.MaterialDialogStyle);
        mBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.material_dialog_layout);

        TextView titleView = findViewById(R.id.tv_title);
        TextView messageView = findViewById(R.id.tv_message);
        LinearLayout contentLayout = findViewById(R.id.ll_content_layout);

        bindText(titleView, mBuilder.mTitle);
        bindText(messageView, mBuilder.mMessage);
        // A view can have only one parent, so addView throws if this content view is already
        // attached elsewhere; each dialog needs its own view.
        if (mBuilder.mContentView != null) {
            contentLayout.addView(mBuilder.mContentView);
        }
        // The button's which value goes to the listener unchanged, so one listener can serve both
        // buttons and still tell them apart.
        bindButton((Button) findViewById(R.id.btn_positive), mBuilder.mPositiveText,
                mBuilder.mPositiveListener, DialogInterface.BUTTON_POSITIVE);
        bindButton((Button) findViewById(R.id.btn_negative), mBuilder.mNegativeText,
                mBuilder.mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
    }

    private void bindText(TextView view, CharSequence text) {
        // Null and empty text both hide the view, so a dialog with only a message shows no title
        // row.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private void bindButton(Button button, CharSequence text, final OnClickListener listener, final int which) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing listener counts as false, so a button with text but no listener just
                // closes the dialog.
                if (listener == null || !listener.onClick(MaterialDialog.this, which)) {
                    dismiss();
                }
            }
        });
    }

    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mContentView;
        private CharSequence mPositiveText;
        private OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setContentView(View view) {
            mContentView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        /**
         * Each call creates a new dialog from the Builder's current settings and shows it at once.
         */
        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
