/*
 * Image view whose height follows the drawable's aspect ratio at whatever width it is given.
 * Without a drawable, it measures like a normal image view.
 */
package com.example.newbms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AdjustImageView extends AppCompatImageView{

	public AdjustImageView(Context context) {
		super(context);
	}

	public AdjustImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdjustImageView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    Drawable drawable = getDrawable();
	    if (drawable!=null){
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        // Height equals width times intrinsic height divided by intrinsic width, rounded up.
	        // For example, a width of 300 with a 200×100 drawable gives 150. The height spec is
	        // ignored.
	        int height = (int) Math.ceil((float)width * (float) drawable.getIntrinsicHeight() /
                (float)drawable.getIntrinsicWidth());
	        setMeasuredDimension(width, height);
	    }else{
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
