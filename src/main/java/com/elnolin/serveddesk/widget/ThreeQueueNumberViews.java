/*
 * Displays queues as columns across four rows: called number, table number, waiting count and
 * table type with its range, where each queue id owns one cell per row. Each row keeps its child
 * at index 0 and appends cells after it, and a map per row from queue id to cell lets later calls
 * update a queue's existing cell instead of adding another. checkSeatTypeChanged keeps each map in
 * step with its row, cutting rows back to the first child when the queue count changes or a map
 * and its row disagree. After that, the set methods fill cells per queue id, and showAnimation
 * targets a known call cell.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elnolin.serveddesk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 三个叫号的自定义控件  对应文件view_three_queue_number.xml
 */

public class ThreeQueueNumberViews extends FrameLayout {

    //叫号的那排View
    private LinearLayout mCallViews;

    //桌号的那排View
    private LinearLayout mDeskViews;

    //等叫的那排View
    private LinearLayout mWaitingViews;

    //排队类型的那排View
    private LinearLayout mDeskTypeViews;

    //根据QueueID存放叫号VIEW
    private Map<String, CallNumberView> mQueueNumberMap;

    //根据QueueID存放桌号VIEW
    private Map<String, CallNumberView> mQueueDeskNumMap;

    //根据QueueID存放等叫VIEW
    private Map<String, CallNumberView> mWaitingNumberMap;

    //根据QueueID存放人数范围VIEW
    private Map<String, CallDeskTypeView> mDeskTypeMap;

    public ThreeQueueNumberViews(Context context) {
        this(context, null);
    }

    public ThreeQueueNumberViews(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so the layout is inflated and all four empty maps exist
     * before any setter can run.
     */
    public ThreeQueueNumberViews(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as root puts the four rows inside this frame; every removal in this
        // class keeps whatever sits at index 0 of each row.
        View v = View.inflate(context, R.layout.view_three_queue_number, this);
        mCallViews = (LinearLayout) v.findViewById(R.id.lay_call_numbers);
        mDeskViews = (LinearLayout) v.findViewById(R.id.lay_desk_numbers);
        mWaitingViews = (LinearLayout) v.findViewById(R.id.lay_waiting_numbers);
        mDeskTypeViews = (LinearLayout) v.findViewById(R.id.lay_desk_types);
        mQueueNumberMap = new HashMap<>();
        mQueueDeskNumMap = new HashMap<>();
        mWaitingNumberMap = new HashMap<>();
        mDeskTypeMap = new HashMap<>();
    }

    /**更换数字颜色等*/
    public void resetTextColor(Context context) {

        // A null context returns without recoloring; every method here that creates cells uses the
        // same guard.
        if (null == context) {
            return;
        }

        int num = 0;

        //遍历所有叫号View，重新设置数字颜色
        int count = mCallViews.getChildCount();

        // Only children of the expected cell type are recolored; children of any other type are
        // skipped.
        for (num = 0; num < count; num++) {

            View cView = mCallViews.getChildAt(num);

            if (cView instanceof CallNumberView) {
                ((CallNumberView) cView).initTextColor(context);
            }
        }

        //遍历所有桌号View，重新设置数字颜色
        count = mDeskViews.getChildCount();

        for (num = 0; num < count; num++) {

            View cView = mDeskViews.getChildAt(num);

            if (cView instanceof CallNumberView) {
                ((CallNumberView) cView).initTextColor(context);
            }
        }

        //遍历所有等叫View，重新设置数字颜色
        count = mWaitingViews.getChildCount();

        for (num = 0; num < count; num++) {

            View cView = mWaitingViews.getChildAt(num);

            if (cView instanceof CallNumberView) {
                ((CallNumberView) cView).initTextColor(context);
            }
        }


        //遍历所有排队类型View，重新设置颜色
        count = mDeskTypeViews.getChildCount();

        // The table-type row holds CallDeskTypeView cells, so this loop checks that type instead
        // of CallNumberView.
        for (num = 0; num < count; num++) {

            View cView = mDeskTypeViews.getChildAt(num);

            if (cView instanceof CallDeskTypeView) {
                ((CallDeskTypeView) cView).initTextColor(context);
            }
        }

    }


    /**检查排队类型个数是否发生了变化，如果发生了变化，所有VIEW清除重新创建*/
    public void checkSeatTypeChanged(int seatTypeNum) {
        try {
            //先判断是不是队列数量变化了
            if (mQueueNumberMap.size() > 0 && mQueueNumberMap.size() != seatTypeNum) {
                // removeViews(1, childCount - 1) drops every child after index 0; when only that
                // first child is present it removes nothing.
                mCallViews.removeViews(1, mCallViews.getChildCount() - 1);
                mDeskViews.removeViews(1, mDeskViews.getChildCount() - 1);
                mWaitingViews.removeViews(1, mWaitingViews.getChildCount() - 1);
                mDeskTypeViews.removeViews(1, mDeskTypeViews.getChildCount() - 1);

                mQueueNumberMap.clear();
                mQueueDeskNumMap.clear();
                mWaitingNumberMap.clear();
                mDeskTypeMap.clear();

            }

            //Map与View的数量不一致时，清空该排除第一个以外的所有View
            if (mQueueNumberMap.size() != mCallViews.getChildCount() - 1) {
                // Cells added without a map entry, such as placeholders from addInVisibleCallView,
                // make these counts differ, and the row is then cleared.
                mQueueNumberMap.clear();
                mCallViews.removeViews(1, mCallViews.getChildCount() - 1);
            }

            // Same check for the table-number row: 2 map entries but 4 children (the first child
            // plus 3 cells) means one cell has no queue id, so the row is reset.
            if (mQueueDeskNumMap.size() != mDeskViews.getChildCount() - 1) {
                mQueueDeskNumMap.clear();
                mDeskViews.removeViews(1, mDeskViews.getChildCount() - 1);
            }

            if (mWaitingNumberMap.size() != mWaitingViews.getChildCount() - 1) {
                mWaitingNumberMap.clear();
                mWaitingViews.removeViews(1, mWaitingViews.getChildCount() - 1);
            }

            if (mDeskTypeMap.size() != mDeskTypeViews.getChildCount() - 1) {
                mDeskTypeMap.clear();
                mDeskTypeViews.removeViews(1, mDeskTypeViews.getChildCount() - 1);
            }

        } catch (Exception ex) {
            // An exception from the removals is printed and swallowed, and a row and its map can
            // stay out of step until the next call.
            ex.printStackTrace();
        }
    }

    /**
     * Counts every cell after the first child in the call row, including invisible placeholders
     * added by addInVisibleCallView.
     */
    public int getCallNumberViewNum(){
        return mCallViews.getChildCount() - 1;
    }

    /**
     * Adds one invisible cell to each of the four rows, so all rows gain the same number of
     * children and their columns stay aligned.
     */
    public void addInVisibleCallView(Context context) {

        if (null == context) {
            return;
        }
        CallNumberView callView = new CallNumberView(context);
        // Params start as a copy of this frame's own layout params, then width, height, weight and
        // gravity are overwritten; height 0 with weight 1 makes cells share a vertical row's
        // height equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getLayoutParams());
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.height = 0;
        params.weight = 1;
        params.gravity = Gravity.CENTER;
        callView.setLayoutParams(params);
        // INVISIBLE rather than GONE, so the placeholder still takes its weighted share of space.
        callView.setVisibility(View.INVISIBLE);
        mCallViews.addView(callView);

        CallNumberView deskNumView = new CallNumberView(context);
        LinearLayout.LayoutParams paramsDesk = new LinearLayout.LayoutParams(getLayoutParams());
        paramsDesk.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        paramsDesk.height = 0;
        paramsDesk.weight = 1;
        paramsDesk.gravity = Gravity.CENTER;
        deskNumView.setLayoutParams(paramsDesk);
        deskNumView.setVisibility(View.INVISIBLE);
        mDeskViews.addView(deskNumView);

        CallNumberView waitingView = new CallNumberView(context);
        LinearLayout.LayoutParams paramsWaiting = new LinearLayout.LayoutParams(getLayoutParams());
        paramsWaiting.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        paramsWaiting.height = 0;
        paramsWaiting.weight = 1;
        paramsWaiting.gravity = Gravity.CENTER;
        waitingView.setLayoutParams(paramsWaiting);
        waitingView.setVisibility(View.INVISIBLE);
        mWaitingViews.addView(waitingView);

        CallDeskTypeView deskTypeView = new CallDeskTypeView(context);
        LinearLayout.LayoutParams paramsDeskType = new LinearLayout.LayoutParams(getLayoutParams());
        paramsDeskType.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        paramsDeskType.height = 0;
        paramsDeskType.weight = 1;
        paramsDeskType.gravity = Gravity.CENTER;
        deskTypeView.setLayoutParams(paramsDeskType);
        deskTypeView.setVisibility(View.INVISIBLE);
        mDeskTypeViews.addView(deskTypeView);

    }


    /**设置叫号信息*/
    public ThreeQueueNumberViews setQueueNumber(Context context, String queueId, String queueNum) {

        if (null == context) {
            return this;
        }

        //如果从来没创建过VIEW
        if (!mQueueNumberMap.containsKey(queueId)) {
            CallNumberView cView = new CallNumberView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getLayoutParams());
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.height = 0;
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            cView.setLayoutParams(params);
            cView.setQueueNumber(queueNum);
            // Only call-number cells get this flag; table-number and waiting cells are created
            // without it.
            cView.setShowAnimationLastNum(true);
            mCallViews.addView(cView);
            // The map entry keeps the call row's map size equal to its cell count, which
            // checkSeatTypeChanged relies on.
            mQueueNumberMap.put(queueId, cView);
        }

        return this;
    }

    /**设置桌号信息*/
    public ThreeQueueNumberViews setDeskNum(Context context, String queueId, String deskNum) {

        if (null == context) {
            return this;
        }

        // For a known queue id the existing cell is updated in place, so repeated calls never add
        // cells.
        if (mQueueDeskNumMap.containsKey(queueId)) {
            mQueueDeskNumMap.get(queueId).setQueueNumber(deskNum);
        } else {

            CallNumberView cView = new CallNumberView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getLayoutParams());
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.height = 0;
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            cView.setLayoutParams(params);
            cView.setQueueNumber(deskNum);
            mDeskViews.addView(cView);
            mQueueDeskNumMap.put(queueId, cView);
        }

        return this;
    }

    /**设置等叫信息*/
    public ThreeQueueNumberViews setWaitingNumber(Context context, String queueId, String waitingNum) {

        if (null == context) {
            return this;
        }

        // Same update-or-create pattern as setDeskNum, applied to the waiting row.
        if (mWaitingNumberMap.containsKey(queueId)) {
            mWaitingNumberMap.get(queueId).setQueueNumber(waitingNum);
        } else {

            CallNumberView cView = new CallNumberView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getLayoutParams());
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.height = 0;
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            cView.setLayoutParams(params);
            cView.setQueueNumber(waitingNum);
            mWaitingViews.addView(cView);
            mWaitingNumberMap.put(queueId, cView);
        }

        return this;
    }

    /**设置排队类型信息*/
    public ThreeQueueNumberViews setDeskType(Context context, String queueId, String deskType, String minMax) {

        if (null == context) {
            return this;
        }

        // Both the type label and the min-max range are written on every call, for a new cell as
        // well as an existing one.
        if (mDeskTypeMap.containsKey(queueId)) {
            mDeskTypeMap.get(queueId).setDeskType(deskType).setMinMax(minMax);
        } else {

            CallDeskTypeView deskTypeView = new CallDeskTypeView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getLayoutParams());
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.height = 0;
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            deskTypeView.setLayoutParams(params);
            deskTypeView.setDeskType(deskType).setMinMax(minMax);
            mDeskTypeViews.addView(deskTypeView);
            mDeskTypeMap.put(queueId, deskTypeView);
        }

        return this;
    }

    /**展示叫号动画*/
    public boolean showAnimation(String queueId, String lastQueueNum) {

        // Returns false for an unknown queue id, so the caller can tell that no call cell exists
        // yet, e.g. when setQueueNumber has not run for that id.
        if (mQueueNumberMap.containsKey(queueId)) {

            mQueueNumberMap.get(queueId).showAnimation(lastQueueNum);
            return true;
        }

        return false;
    }


}
