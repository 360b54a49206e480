/*
 * Drives a right-hand calling panel with two number columns per seat type: the current number and
 * a count, held in a TwoQueueNumberViews widget, plus a clock and an optional shop name.
 * onViewCreated reads the layout direction, binds the views, starts a one-second clock timer and
 * sets the shop name, so the views exist before any update call. updateQueueSeatList writes each
 * seat's current number and count and returns true when no seat has one; updateQueueNo passes a
 * single call to the widget's animation. The timer is replaced for each new view and cancelled in
 * onDestroy.
 */
package com.elnolin.serveddesk.ui.queue.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.model.QueueSeat;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.widget.TwoQueueNumberViews;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 右侧屏幕的显示
 */

public class CallRightTwoFragment extends BaseCallRightFragment {

    private TextView mTvShopName;
    private TextView mTvTime;

    private TwoQueueNumberViews mNumberViews;

    /**
     * True when the configured system direction is 1; used only to hide the shop name.
     */
    private boolean isVertical;

    public static CallRightTwoFragment getInstance() {
        return new CallRightTwoFragment();
    }


    /**
     * Compared with the result of StringUtils.getQueueNo; a match is shown as a dash.
     */
    private static final String NO_QUEUE = "NO_QUEUE";

    private String mTag = "CallRightTwoFragment";

    /**
     * At most one live clock timer, cancelled by initTimer before replacement and by onDestroy.
     */
    private Timer timer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_call_right_two, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int viewDirect = AppSetting.CallViewTemplate.getCallViewTemplateSetting(getActivity()).getSystemDirection();
        isVertical = viewDirect == 1;

        initViews(view);

        initShopName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the widget's text colours whenever the fragment resumes.
        mNumberViews.resetTextColor(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the clock so its task no longer posts to the activity after the fragment is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }


    private void initViews(View view) {

        mTvShopName = (TextView) view.findViewById(R.id.tv_shop_name);
        mTvTime = (TextView) view.findViewById(R.id.tv_queue_time);
        mNumberViews = (TwoQueueNumberViews) view.findViewById(R.id.queue_number_views);

        initTimer();
    }

    @SuppressLint("SimpleDateFormat")
    private void initTimer() {
        // Daemon timer, first tick after one second, then one every second until onDestroy cancels
        // it or a later view of this fragment replaces it.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer(mTag, true);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread cannot touch views, so the update is posted to the activity's
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        long time = System.currentTimeMillis();
                        Date date = new Date(time);
                        String timeText = formatter.format(date);

                        // Only a visible clock is refreshed.
                        if (mTvTime.getVisibility() == View.VISIBLE) {
                            mTvTime.setText(timeText);
                        }

                    }
                });
            }

        }, 1000, 1000);
    }

    private void initShopName() {
        // The vertical layout hides the shop name without setting its text.
        if (isVertical) {
            mTvShopName.setVisibility(View.GONE);
        } else {
            mTvShopName.setVisibility(View.VISIBLE);
            String shopName = AppSetting.Shop.getShopSetting(getActivity()).getShopName();

            // A null or empty name leaves the layout's own text.
            if (shopName != null && !TextUtils.isEmpty(shopName)) {
                mTvShopName.setText(shopName);
            }
        }
    }

    /**
     * Synchronized on this fragment so list updates do not interleave. Example: two seats mapping
     * to NO_QUEUE and a real number show a dash and that number, and the method returns false; two
     * NO_QUEUE seats return true.
     */
    @Override
    public synchronized boolean updateQueueSeatList(List<QueueSeat> queueList) {
        // A null list counts as all empty and changes nothing.
        if (queueList == null) return true;

        int size = queueList.size();
        boolean isAllQueueEmpty = true;

        // The widget receives the seat count before any per-seat setter runs.
        mNumberViews.checkSeatTypeChanged(size);

        for (int i = 0; i < size; i++) {
            QueueSeat queueSeat = queueList.get(i);
            String currentQueueNO = queueSeat.getCurrentQueueNo();
            String currentQueueNum = StringUtils.getQueueNo(currentQueueNO);
            if (NO_QUEUE.equals(currentQueueNum)) {
                currentQueueNum = "—";
            } else {
                isAllQueueEmpty = false;
            }


            mNumberViews.setVisibility(View.VISIBLE);

            // Both setters are keyed by the seat type code; the count is written as its decimal
            // string.
            mNumberViews.setQueueNumber(getActivity(), queueSeat.getSeatTypeCode(), currentQueueNum)
                    .setDeskNum(getActivity(), queueSeat.getSeatTypeCode(), String.valueOf(queueSeat.getSeatQueueCount()));
        }

        // When the widget reports exactly two call views, one more invisible call view is added.
        if (mNumberViews.getCallNumberViewNum() == 2) {
            mNumberViews.addInVisibleCallView(getActivity());
        }

        return isAllQueueEmpty;
    }


    /**
     * Returns true for a null event or a null code; otherwise it returns the negation of the
     * widget's showAnimation result.
     */
    @Override
    public boolean updateQueueNo(NotifyQueueCodeEvent event) {
        if (event == null) return true;

        String queueNo = event.getQueueCode();
        String queueSeatTypeCode = event.getSeatTypeCode();

        return !(queueNo != null && queueSeatTypeCode != null &&
                mNumberViews.showAnimation(queueSeatTypeCode, queueNo));
    }

}
