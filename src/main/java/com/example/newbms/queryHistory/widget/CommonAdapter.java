/*
 * Generic RecyclerView adapter for the history table, which scrolls sideways. Subclasses supply
 * bindData and every row is inflated from one layout. Each row view it creates is recorded so the
 * table widget can scroll them all at once, and setFixX keeps rows bound later at the same offset.
 */
package com.example.newbms.queryHistory.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter base that inflates layoutId for every row and leaves binding to bindData. Each row view
 * it creates is kept in the move list, which HRecyclerView scrolls sideways together with its
 * header; rows bound later are put at the last saved offset.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {

    protected Context mContext;
    protected List<T> mData;
    private int mLayoutId;
    private ArrayList<View> mMoveViewList = new ArrayList<>();
    private int mFixX = 0;

    /**
     * The list is kept by reference, so the caller may change it and then notify the adapter.
     */
    public CommonAdapter(Context context, List<T> data, int layoutId) {
        this.mContext = context;
        this.mData = data;
        this.mLayoutId = layoutId;
    }

    public abstract void bindData(CommonViewHolder viewHolder, T item);

    @NonNull
    @Override
    public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        // Views are added when created and never removed, so the list holds every row the
        // RecyclerView has made, including rows waiting in its recycle pool.
        mMoveViewList.add(itemView);
        return new CommonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CommonViewHolder holder, int position) {
        // Scrolling before binding lines up a recycled row, which may carry an older offset, with
        // the header; mFixX starts at 0.
        holder.itemView.scrollTo(mFixX, 0);
        bindData(holder, mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The same list instance for the adapter's whole life; it grows as rows are created.
     */
    public ArrayList<View> getMoveViewList() {
        return mMoveViewList;
    }

    /**
     * Saves the horizontal offset that rows bound from now on are scrolled to.
     */
    public void setFixX(int fixX) {
        this.mFixX = fixX;
    }
}
