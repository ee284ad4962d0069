/*
 * Builds a table whose fixed header row and every list row scroll sideways together, on top of a
 * vertical RecyclerView. setHeaderListData sets the header titles and widths, and
 * setOnBottomListener sets the bottom callback; both must be called before setAdapter, because
 * setAdapter builds the whole view from them. onInterceptTouchEvent takes a gesture away from the
 * rows once it moves far enough sideways. onTouchEvent then turns the finger travel into one
 * clamped offset and scrolls the header layout and every view from the adapter's getMoveViewList
 * by that offset. On release, the offset is kept as the base for the next drag and is handed to
 * the adapter.
 */
package com.example.newbms.queryHistory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.newbms.R;
import com.example.newbms.others.DensityUtils;
import com.example.newbms.others.Util;

import java.util.ArrayList;

public class HRecyclerView extends RelativeLayout {
    private SuperRecycler mRecyclerView;
    private float mStartX = 0;      //手指按下时的初始x轴坐标（固定不变）
    private int mMoveOffsetX = 0;   //当前水平滑动的偏移量（每次都在变化）
    private int mFixX = 0;            //固定X坐标，第二次可以从当前位置开始移动
    private LinearLayout mRightTitleLayout;//显示右边标题，右滑后滚出边界的View
    private String[] mRightTitleList = new String[0];//右边标题数据,初始化一个长度为0的数组，防止空指针
    private int[] mRightTitleWidthList = null;//右边每个标题的宽度
    private ArrayList<View> mMoveViewList = new ArrayList<>();//移动视图的集合
    private Object mAdapter;//这个是适配器，原理就是让每个RecyclerView的条目的 i 指定宽度，使其和标题的宽度对应（这个适配器是外面定义的）
    /**
     * Cached sum of the header widths in pixels; 0 means it has not been computed yet.
     */
    private int mRightTotalWidth = 0;
    private int mRightItemWidth = 90;
    private int mLeftViewWidth = 80;
    private int mLeftViewHeight = 40;
    private int mTriggerMoveDis = 30;   //最小触发滑动距离,因为要自己处理点击事件，所以不能设置太小
    private SuperRecycler.OnBottomCallback onBottomCallback;
    private String[] mLeftTextList;
    private int[] mLeftTextWidthList;
    private Context context;
    public HRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the context is stored here and no children are created; the child views are built later
     * by setAdapter. The stored context is also used for the layout manager and for dp
     * conversions.
     */
    public HRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public HRecyclerView(Context context){
        this(context, null);
    }

    /**
     * Stacks the header above the list in a vertical LinearLayout that fills this layout. It runs
     * from setAdapter, so the header titles and the bottom callback read here must already be set.
     */
    private void initView() {
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        rootLayout.addView(createHeadLayout());

        rootLayout.addView(createMoveRecyclerView());

        addView(rootLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    }

    /**
     * Adds one TextView per title into id_header_content. Cell i gets mRightTitleWidthList[i], so
     * both arrays must have the same length. With the default empty title array, no cells are
     * added.
     */
    private View createHeadLayout() {
        LinearLayout headLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_layout_header,null);
        headLayout.setGravity(Gravity.CENTER);
        headLayout.setOrientation(LinearLayout.VERTICAL);

        mRightTitleLayout = headLayout.findViewById(R.id.id_header_content);
        for(int i = 0;i < mRightTitleList.length;i++){
            addListHeaderTextView(mRightTitleList[i],mRightTitleWidthList[i],mRightTitleLayout);
        }

        return headLayout;
    }

    /**
     * The adapter is attached only when it is a CommonAdapter, and only then is the move list
     * taken from it. With any other adapter, the list stays as it was, so sideways drags move only
     * the header.
     */
    private View createMoveRecyclerView() {
        RelativeLayout rlRecycler = new RelativeLayout(getContext());
        mRecyclerView = new SuperRecycler(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        if (mAdapter != null && mAdapter instanceof CommonAdapter){
            mRecyclerView.setAdapter((CommonAdapter)mAdapter);//设置RecyclerView和适配器
            mMoveViewList = ((CommonAdapter) mAdapter).getMoveViewList();
        }
        rlRecycler.addView(mRecyclerView,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // The callback is read now, when the view is built, so calling setOnBottomListener after
        // setAdapter does not reach this recycler.
        mRecyclerView.setOnBottomCallback(onBottomCallback);

        return rlRecycler;
    }


    public void setOnBottomListener(SuperRecycler.OnBottomCallback onBottomCallback) {
        this.onBottomCallback = onBottomCallback;
    }

    /**
     * Each call runs initView, which builds the header and the list anew from the current title
     * data and callback.
     */
    public void setAdapter(Object adapter) {
        this.mAdapter = adapter;

        initView();
    }

    /**
     * 单个表头（即右滑后面滑动的内容）
     * @param headText 内容标题
     * @param width 此标题的 i 宽度
     * @param layout 把标题添加到滚动区域布局中
     * @return TextView
     */
    private TextView addListHeaderTextView(String headText, int width, LinearLayout layout){
        // The width comes in as pixels, while the height is 50 dp converted with
        // DensityUtils.dip2px, so all header cells share one height.
        TextView tv = new TextView(getContext());
        tv.setText(headText);
        tv.setBackground(getResources().getDrawable(R.drawable.text_bg));
        tv.setTextColor(getResources().getColor(R.color.color_59));
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv,width,DensityUtils.dip2px(context, 50.0f));
        return tv;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN only records the start x and then falls through to the default handling, so
        // the children still get the touch. Once a move is more than mTriggerMoveDis (30 px) away
        // sideways, this view takes over the gesture. Smaller moves and taps stay with the rows.
        int action = ev.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                mStartX =ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) Math.abs(ev.getX() - mStartX);
                return moveX > mTriggerMoveDis;//当触发滑动时，给自己消费这个事件
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 获取右侧标题的总宽度
     * @return 所有右侧标题宽度之和
     */
    private int rightTitleTotalWidth() {
        // The sum is computed only on the first call that finds the cache at 0, and later calls
        // return the cached value. Example: widths 300, 300 and 300 give 900.
        if (mRightTotalWidth == 0){
            for(int i = 0; i< mRightTitleWidthList.length;i++)
                mRightTotalWidth += mRightTitleWidthList[i];
        }

        return mRightTotalWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /*
         * 需要左滑到头时显示右侧滚出去的部分数据；右滑到头后右侧数据继续滑动到头部，并且显示原先位置的数据
         */
        int action = event.getAction();
        switch (action){
            case MotionEvent.ACTION_MOVE:
                // This check uses a literal 30 here, not mTriggerMoveDis.
                int moveX = (int) Math.abs(event.getX() - mStartX);//判断水平滑动距离
                if (moveX > 30){
                    /**
                     * 滑动实现：
                     * 1.初始状态下，记录了手指按下的x轴坐标 mStartX；
                     * 2.当手指滑动时，获取当前的x轴坐标；
                     * 3.当手指离开屏幕时，把当前偏移量赋值给一个固定的值mFixX，
                     *   主要是为了第二次滑动时，要从当前位置为基准点
                     * 具体计算公式：
                     * mMoveOffsetX = mStartX - 当前x坐标 + mFixX
                     */
                    mMoveOffsetX = (int) (mStartX - event.getX() + mFixX );
                    // Clamps the offset to the range 0 to total width minus visible width.
                    // Example: start x 500, finger at 420, mFixX 100 gives 180. If the total is
                    // 900 and the layout is 600 wide, any offset above 300 becomes 300.
                    if (mMoveOffsetX < 0){//从左向右滑到头，之后就不能再向右滑了
                        mMoveOffsetX = 0;
                    }else if (mMoveOffsetX + mRightTitleLayout.getWidth() > rightTitleTotalWidth()){//从右向左滑，滑动到最右侧后就不能再滑了
                        mMoveOffsetX = rightTitleTotalWidth()- mRightTitleLayout.getWidth();
                    }
                    // The header and every moving row get the same offset, which keeps the columns
                    // lined up with the titles.
                    mRightTitleLayout.scrollTo(mMoveOffsetX,0);
                    if (mMoveViewList != null) {//一般不会空值
                        for (int i = 0; i < mMoveViewList.size(); i++) {
                            mMoveViewList.get(i).scrollTo(mMoveOffsetX, 0);//RecyclerView的条目，也要动
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Saving the offset makes the next drag start from the current position rather
                // than from 0.
                mFixX = mMoveOffsetX;
                ((CommonAdapter)mAdapter).setFixX(mFixX);//重点： 自动定位显示的View才是正常的，也就需要将这个存储的偏移量传进去
                break;
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN asks for the rest of the gesture, so later MOVE and UP
                // events reach this method.
                return true;
        }
        return super.onTouchEvent(event);
    }
    /**
     * Each title i gets the value of Util.getHisW(i) passed through DensityUtils.dip2px, so widths
     * depend only on the position and not on the text. Call this before setAdapter, because the
     * header is built from these arrays.
     */
    public void setHeaderListData(String[] mRightTitleList) {
        this.mRightTitleList = mRightTitleList;
        this.mRightTitleWidthList = new int[mRightTitleList.length];
        for(int i = 0;i < mRightTitleList.length;i++){
            mRightTitleWidthList[i] = DensityUtils.dip2px(context, Util.getHisW(i));
        }
    }
}
