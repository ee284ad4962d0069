/*
 * GridView that measures to the full height of all its rows, so it can sit inside a scrolling
 * parent without scrolling itself.
 */
package com.example.newbms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 功能简述：GridView嵌套事件冲突
 */
public class NoScrollGridView extends GridView {
	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size lets the grid report all its rows. The shift by 2 keeps
		// the value within the bits MeasureSpec reserves for size, since the top two bits hold the
		// mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
