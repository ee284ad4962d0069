/*
 * Row holder that finds child views by id on first use and keeps them in a SparseArray, with
 * chainable setters for text, visibility and row clicks.
 */
package com.example.newbms.queryHistory.widget;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder for CommonAdapter. Child views are looked up by id once and cached, and the setters
 * return this holder so calls can be chained.
 */
public class CommonViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> mViews = new SparseArray<>();

    public interface onItemCommonClickListener {
        void onItemClickListener(int pos);

        void onItemLongClickListener(int pos);
    }

    public CommonViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = mViews.get(viewId);
        // A missing id stores null, and a null entry looks the same as a miss, so that id is
        // searched again on every call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The cast is not checked here; asking for the wrong view type throws ClassCastException
        // where the result is used.
        return (V) view;
    }

    public CommonViewHolder setText(int viewId, CharSequence text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public CommonViewHolder setViewVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    /**
     * Clicks and long clicks on the whole row report its adapter position.
     */
    public CommonViewHolder setCommonClickListener(final onItemCommonClickListener listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed, and that value is passed on as it is.
                listener.onItemClickListener(getAdapterPosition());
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClickListener(getAdapterPosition());
                // Returning true consumes the long press, so it is not also reported as a click.
                return true;
            }
        });
        return this;
    }
}
