/*
 * A RecyclerView that calls the callback set by setOnBottomCallback from each onScrolled while the
 * scroll position is at or past the end, so the callback can fire more than once during one fling.
 */
package com.example.newbms.queryHistory.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView，添加了是否滑动到底部的回调
 */
public class SuperRecycler extends RecyclerView {

    private OnBottomCallback mOnBottomCallback;

    public SuperRecycler(Context context) {
        this(context, null);
    }

    public SuperRecycler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperRecycler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // No check stops repeats: every scroll event that ends at the bottom calls onBottom again.
        if (isSlideToBottom()) {
            if (mOnBottomCallback != null) {
                mOnBottomCallback.onBottom();
            }
        }
    }

    /**
     * 是否滑动到底部
     */
    public boolean isSlideToBottom() {
      // The bottom is reached when the visible extent plus the offset covers the full range.
      // Example: extent 800 and offset 1200 against range 2000 gives true.
      return computeVerticalScrollExtent() + computeVerticalScrollOffset() >= computeVerticalScrollRange();
    }

    //回调接口
    public interface OnBottomCallback {
        void onBottom();
    }

    /**
     * 设置监听
     */
    public void setOnBottomCallback(OnBottomCallback onBottomCallback) {
        this.mOnBottomCallback = onBottomCallback;
    }
}
