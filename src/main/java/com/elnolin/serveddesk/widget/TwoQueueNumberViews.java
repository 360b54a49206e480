/*
 * Shows two aligned columns of CallNumberView rows, one for called numbers and one for desk
 * numbers, each keyed by queue number in its own map. setQueueNumber and setDeskNum update the row
 * for a key or append a new one. showAnimation plays the call animation on an existing call row,
 * and addInVisibleCallView pads both columns with blank rows that have no key.
 * checkSeatTypeChanged empties the columns whenever their row counts no longer match. The first
 * child of each column is never removed and is left out of every count.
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

public class TwoQueueNumberViews extends FrameLayout {

    /**
     * Both columns keep a fixed child at index 0, and every row added here sits at index 1 or
     * later.
     */
    private LinearLayout mCallViews;
    private LinearLayout mDeskViews;
    /**
     * 号码 与 CallNumberView 的映射关系
     */
    private Map<String, CallNumberView> mQueueNumberMap;
    /**
     * 号码 与 桌号CallNumberView 的映射关系
     */
    private Map<String, CallNumberView> mQueueDeskNumMap;

    public TwoQueueNumberViews(Context context) {
        this(context, null);
    }

    public TwoQueueNumberViews(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoQueueNumberViews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this view as root attaches the layout directly to the FrameLayout, so
        // contentView is this view itself.
        View contentView = View.inflate(context, R.layout.view_two_queue_number, this);
        mCallViews = contentView.findViewById(R.id.lay_call_numbers);
        mDeskViews = contentView.findViewById(R.id.lay_desk_numbers);
        mQueueNumberMap = new HashMap<>();
        mQueueDeskNumMap = new HashMap<>();
    }

    /**
     * Re-applies the text colour to each CallNumberView child of both columns, including index 0
     * if it is one, and skips other child types. A null context does nothing.
     */
    public void resetTextColor(Context context) {
        if (context == null) {
            return;
        }
        int childCount = mCallViews.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mCallViews.getChildAt(i);
            if (view instanceof CallNumberView) {
                CallNumberView callNumberView = (CallNumberView) view;
                callNumberView.initTextColor(context);
            }
        }
        childCount = mDeskViews.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mDeskViews.getChildAt(i);
            if (view instanceof CallNumberView) {
                CallNumberView callNumberView = (CallNumberView) view;
                callNumberView.initTextColor(context);
            }
        }
    }

    /**
     * The first branch rebuilds everything when the number of keyed call rows differs from
     * seatTypeNum. For example, with seatTypeNum 3 and two keys, both columns lose every row after
     * index 0 and both maps are emptied. Any exception is printed and leaves the views as they
     * were at that point.
     */
    public void checkSeatTypeChanged(int seatTypeNum) {
        try {
            if (mQueueNumberMap.size() > 0) {
                if (mQueueNumberMap.size() != seatTypeNum) {
                    mCallViews.removeViews(1, mCallViews.getChildCount() - 1);
                    mDeskViews.removeViews(1, mDeskViews.getChildCount() - 1);
                    mQueueNumberMap.clear();
                    mQueueDeskNumMap.clear();
                }
            }
            // These checks run even when the map is empty. Each one compares a map with its
            // column's row count, so unkeyed rows, such as blank ones from addInVisibleCallView,
            // also clear that column and its map.
            if (mQueueNumberMap.size() != mCallViews.getChildCount() - 1) {
                mQueueNumberMap.clear();
                mCallViews.removeViews(1, mCallViews.getChildCount() - 1);
            }
            if (mQueueDeskNumMap.size() != mDeskViews.getChildCount() - 1) {
                mQueueDeskNumMap.clear();
                mDeskViews.removeViews(1, mDeskViews.getChildCount() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts call rows, blank ones included, by leaving out the fixed first child.
     */
    public int getCallNumberViewNum() {
        return mCallViews.getChildCount() - 1;
    }

    /**
     * Appends one invisible placeholder row to each column so both keep the same row count.
     * INVISIBLE, unlike GONE, keeps the row's weighted space. Neither map records the
     * placeholders.
     */
    public void addInVisibleCallView(Context context) {
        if (context == null) {
            return;
        }
        CallNumberView callNumberView = new CallNumberView(context);
        // The params copy this view's own layout params, so this view must already have them.
        // Width, height and weight are then overwritten. In a vertical column, height 0 with
        // weight 1 gives each weighted row an equal share of the free height.
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(getLayoutParams());
        lps.width = LayoutParams.WRAP_CONTENT;
        lps.height = 0;
        lps.weight = 1;
        lps.gravity = Gravity.CENTER;
        callNumberView.setLayoutParams(lps);
        callNumberView.setVisibility(INVISIBLE);
        mCallViews.addView(callNumberView);
        CallNumberView callDeskView = new CallNumberView(context);
        LinearLayout.LayoutParams deskLps = new LinearLayout.LayoutParams(getLayoutParams());
        deskLps.width = LayoutParams.WRAP_CONTENT;
        deskLps.height = 0;
        deskLps.weight = 1;
        deskLps.gravity = Gravity.CENTER;
        callDeskView.setLayoutParams(deskLps);
        callDeskView.setVisibility(INVISIBLE);
        mDeskViews.addView(callDeskView);
    }

    /**
     * Updates the call row already keyed by queueNumber, or appends a new row at the end of the
     * call column and keys it there. Returns this for chaining. A null context returns without
     * change, even for an existing key.
     */
    public TwoQueueNumberViews setQueueNumber(Context context, String queueNumber, String callNumber) {
        if (context == null) {
            return this;
        }
        if (mQueueNumberMap.containsKey(queueNumber)) {
            mQueueNumberMap.get(queueNumber).setQueueNumber(callNumber);
        } else {
            CallNumberView callNumberView = new CallNumberView(context);
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(getLayoutParams());
            lps.width = LayoutParams.WRAP_CONTENT;
            lps.height = 0;
            lps.weight = 1;
            lps.gravity = Gravity.CENTER;
            callNumberView.setLayoutParams(lps);
            callNumberView.setQueueNumber(callNumber);
            mCallViews.addView(callNumberView);
            mQueueNumberMap.put(queueNumber, callNumberView);
        }
        return this;
    }

    /**
     * Works like setQueueNumber, but on the desk column and desk map; the desk text is shown
     * through the row's setQueueNumber.
     */
    public TwoQueueNumberViews setDeskNum(Context context, String queueNumber, String deskNum) {
        if (context == null) {
            return this;
        }
        if (mQueueDeskNumMap.containsKey(queueNumber)) {
            mQueueDeskNumMap.get(queueNumber).setQueueNumber(deskNum);
        } else {
            CallNumberView callNumberView = new CallNumberView(context);
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(getLayoutParams());
            lps.width = LayoutParams.WRAP_CONTENT;
            lps.height = 0;
            lps.weight = 1;
            lps.gravity = Gravity.CENTER;
            callNumberView.setLayoutParams(lps);
            callNumberView.setQueueNumber(deskNum);
            mDeskViews.addView(callNumberView);
            mQueueDeskNumMap.put(queueNumber, callNumberView);
        }
        return this;
    }

    /**
     * Returns false and does nothing when no call row is keyed by queueNumber; true means the
     * animation was started on that row.
     */
    public boolean showAnimation(String queueNumber, String callNumber) {
        if (mQueueNumberMap.containsKey(queueNumber)) {
            mQueueNumberMap.get(queueNumber).showAnimation(callNumber);
            return true;
        } else {
            return false;
        }
    }
}
