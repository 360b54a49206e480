/*
 * Drives a right-hand calling panel with three number columns per seat type. Per seat type it
 * shows the number being called, the last number, a count and a type label, plus a clock and an
 * optional shop name. onViewCreated reads the layout direction, binds the views, starts a
 * one-second clock timer and sets the shop name, so the views exist before any update call. The
 * host pushes whole seat lists to updateQueueSeatList and single call events to updateQueueNo;
 * both write to the ThreeQueueNumberViews widget and return a boolean flag. The timer is replaced
 * for each new view and cancelled in onDestroy.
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
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.model.QueueSeat;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.widget.ThreeQueueNumberViews;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 右侧屏幕的显示
 */

public class CallRightThreeFragment extends BaseCallRightFragment {

    private TextView mTvShopName;
    private TextView mTvTime;

    private ThreeQueueNumberViews mNumberViews;

    /**
     * True when the configured system direction is 1; set in onViewCreated and read only by
     * initShopName.
     */
    private boolean isVertical;

    public static CallRightThreeFragment getInstance() {
        return new CallRightThreeFragment();
    }


    /**
     * Compared with the result of StringUtils.getQueueNo; a match means the seat has no number,
     * and a dash is shown instead.
     */
    private static final String NO_QUEUE = "NO_QUEUE";

    private String mTag = "CallRightThreeFragment";

    /**
     * At most one live clock timer: initTimer cancels the previous one before creating another,
     * and onDestroy cancels the last.
     */
    private Timer timer;

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the widget's text colours each time the fragment returns to the foreground.
        mNumberViews.resetTextColor(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_call_right_three, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int viewDirect = AppSetting.CallViewTemplate.getCallViewTemplateSetting(getActivity()).getSystemDirection();
        // Direction value 1 selects the vertical layout; any other value counts as horizontal.
        isVertical = viewDirect == 1;

        // Views must be bound first, because initShopName reads mTvShopName.
        initViews(view);

        initShopName();
    }

    private void initViews(View view) {

        mTvShopName = (TextView) view.findViewById(R.id.tv_shop_name);
        mTvTime = (TextView) view.findViewById(R.id.tv_queue_time);
        mNumberViews = (ThreeQueueNumberViews) view.findViewById(R.id.queue_number_views);

        initTimer();
    }

    @SuppressLint("SimpleDateFormat")
    private void initTimer() {
        // Daemon timer named after the fragment. The first tick comes after one second, then one
        // every second. The timer of an earlier view of this fragment is stopped first.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer(mTag, true);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, so the text is set through the
                // activity's UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        long time = System.currentTimeMillis();
                        Date date = new Date(time);
                        String timeText = formatter.format(date);

                        // Only a visible clock is refreshed; a hidden one keeps its old text.
                        if (mTvTime.getVisibility() == View.VISIBLE) {
                            mTvTime.setText(timeText);
                        }

                    }
                });
            }

        }, 1000, 1000);
    }

    private void initShopName() {
        // In the vertical layout the shop name is hidden and its text is left unset.
        if (isVertical) {
            mTvShopName.setVisibility(View.GONE);
        } else {
            mTvShopName.setVisibility(View.VISIBLE);
            String shopName = AppSetting.Shop.getShopSetting(getActivity()).getShopName();

            // A null or empty shop name leaves the layout's own text in place.
            if (shopName != null && !TextUtils.isEmpty(shopName)) {
                mTvShopName.setText(shopName);
            }
        }
    }

    /**
     * Synchronized on this fragment, so two calls cannot interleave their writes to the widget.
     * Example: for three seats whose current numbers map to NO_QUEUE, a real number and NO_QUEUE,
     * the first and third show a dash and the method returns false; an empty list returns true
     * after checkSeatTypeChanged(0).
     */
    @Override
    public synchronized boolean updateQueueSeatList(List<QueueSeat> queueList) {
        // A null list counts as all queues empty and leaves the widget untouched.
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

            String waitingQueueNO = queueSeat.getLastQueueNo();
            waitingQueueNO = StringUtils.getQueueNo(waitingQueueNO);

            // An empty waiting number also becomes a dash, but unlike the current number it does
            // not affect the returned flag.
            if (NO_QUEUE.equals(waitingQueueNO)) {
                waitingQueueNO = "—";
            }

            mNumberViews.setVisibility(View.VISIBLE);

            // Each setter is keyed by the seat type code and returns the widget, so the four calls
            // chain; the label pairs the translated type name with the customer range from
            // StringUtils.getMinMax.
            mNumberViews.setQueueNumber(getActivity(), queueSeat.getSeatTypeCode(), currentQueueNum)
                    .setWaitingNumber(getActivity(), queueSeat.getSeatTypeCode(), waitingQueueNO)
                    .setDeskNum(getActivity(), queueSeat.getSeatTypeCode(), String.valueOf(queueSeat.getSeatQueueCount()))
                    .setDeskType(getActivity(), queueSeat.getSeatTypeCode(), getSeatTypeName(queueSeat.getSeatTypeName()),
                            StringUtils.getMinMax(queueSeat.getMinCustomerNum(), queueSeat.getMaxCustomerNum(), queueSeat.isLimit()));
        }

        // When the widget reports exactly two call views, one more invisible call view is added.
        if (mNumberViews.getCallNumberViewNum() == 2) {
            mNumberViews.addInVisibleCallView(getActivity());
        }

        return isAllQueueEmpty;
    }

    /**
     * Replaces one of four fixed seat type names with English text when the app language is en, or
     * with Thai text when it is th; any other name or language returns the input unchanged.
     */
    private String getSeatTypeName(String seatTypeName) {
        String language = ServedApplication.getInstance().getLanguage();
        if (seatTypeName.equals("小桌")) {
            if (language.equals("en")) {
                seatTypeName = "Small";
            }
            if (language.equals("th")) {
                seatTypeName = "โต๊ะขนาดเล็ก";
            }
        }
        if (seatTypeName.equals("中桌")) {
            if (language.equals("en")) {
                seatTypeName = "Middle";
            }
            if (language.equals("th")) {
                seatTypeName = "โต๊ะขนาดกลาง";
            }
        }
        if (seatTypeName.equals("大桌")) {
            if (language.equals("en")) {
                seatTypeName = "Large";
            }
            if (language.equals("th")) {
                seatTypeName = "โต๊ะขนาดใหญ่";
            }
        }
        if (seatTypeName.equals("超大桌")) {
            if (language.equals("en")) {
                seatTypeName = "Extre large";
            }
            if (language.equals("th")) {
                seatTypeName = "โต๊ะขนาดใหญ่พิเศษ";
            }
        }
        return seatTypeName;
    }

    /**
     * Returns true for a null event, a null queue code or a null seat type code, without touching
     * the widget. Otherwise it returns the negation of showAnimation, so false means the widget
     * reported true.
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
