/*
 * Fills the default right-hand queue panel: a shop name, a clock and up to six DefaultQueueNumber
 * views, one per seat type. updateQueueSeatList binds seat types to views in list order, and
 * updateQueueNo then finds views by the seat type code stored in that binding, so a seat list must
 * be applied before called numbers can animate. updateQueueSeatList returns true unless some shown
 * seat type has a queue number, and updateQueueNo returns false only when some view played an
 * animation. A daemon Timer writes the clock every second on the UI thread until onDestroy cancels
 * it.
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
import com.elnolin.serveddesk.model.setting.ShopSetting;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.widget.DefaultQueueNumber;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 描述 传统叫号默认模式
 */

public class CallRightDefaultFragment extends BaseCallRightFragment {

    private String mTag = "CallRightDefaultFragment";
    /**
     * Set from the system direction setting, where 1 means vertical; the vertical layout hides the
     * shop name.
     */
    private boolean isVertical;

    private TextView mTvShopName, mTvTime;
    /**
     * Fixed order: small, middle, large, super, super large, max large; updateQueueSeatList fills
     * them by list index in this order.
     */
    private List<DefaultQueueNumber> mNumberList;

    /**
     * Daemon timer named after mTag; cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Marker compared with the result of StringUtils.getQueueNo to spot a seat type with no
     * current queue.
     */
    private static final String NO_QUEUE = "NO_QUEUE";

    public static CallRightDefaultFragment getInstance() {
        return new CallRightDefaultFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_call_right_default, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isVertical = AppSetting.CallViewTemplate.getCallViewTemplateSetting(getActivity()).getSystemDirection() == 1;

        initViews(view);
        initShopName();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mNumberList != null) {
            //刷新字体颜色
            for (DefaultQueueNumber number : mNumberList) {
                number.initTextColor(getActivity());
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void initViews(View rootView) {

        mTvShopName = (TextView) rootView.findViewById(R.id.tv_shop_name);
        mTvTime = (TextView) rootView.findViewById(R.id.tv_queue_time);

        mNumberList = new ArrayList<>();
        DefaultQueueNumber numberSmall = (DefaultQueueNumber) rootView.findViewById(R.id.queue_number_small);
        DefaultQueueNumber numberMiddle = (DefaultQueueNumber) rootView.findViewById(R.id.queue_number_middle);
        DefaultQueueNumber numberLarge = (DefaultQueueNumber) rootView.findViewById(R.id.queue_number_large);
        DefaultQueueNumber numberSuper = (DefaultQueueNumber) rootView.findViewById(R.id.queue_number_super);
        DefaultQueueNumber numberSuperLarge = (DefaultQueueNumber) rootView.findViewById(R.id.queue_number_super_large);
        DefaultQueueNumber numberMaxLarge = (DefaultQueueNumber) rootView.findViewById(R.id.queue_number_max_large);
        mNumberList.add(numberSmall);
        mNumberList.add(numberMiddle);
        mNumberList.add(numberLarge);
        mNumberList.add(numberSuper);
        mNumberList.add(numberSuperLarge);
        mNumberList.add(numberMaxLarge);

        initTimer();
    }

    @SuppressLint("SimpleDateFormat")
    private void initTimer() {
        // The second argument makes the timer thread a daemon, so it does not keep the process
        // alive; the first tick comes after 1000 ms and later ones every 1000 ms.
        timer = new Timer(this.mTag, true);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer thread, so the TextView update is posted to the UI
                // thread; HH:mm:ss gives 24-hour time such as 14:05:09.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long sysTime = System.currentTimeMillis();//获取当前时间

                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                        String sysTimeStr = timeFormat.format(new Date(sysTime));
                        // The text is written only while the clock view is visible; a hidden clock
                        // keeps its old text.
                        if (mTvTime.getVisibility() == View.VISIBLE)
                            mTvTime.setText(sysTimeStr);

                    }
                });
            }
        }, 1000, 1000);
    }

    private void initShopName() {
        // In the vertical layout the shop name is hidden and never filled; otherwise a null or
        // empty name leaves the layout's text unchanged.
        if (isVertical) {
            mTvShopName.setVisibility(View.GONE);
        } else {
            mTvShopName.setVisibility(View.VISIBLE);
            ShopSetting shopSetting = AppSetting.Shop.getShopSetting(getActivity());
            String shopName = shopSetting.getShopName();
            if (shopName != null && !TextUtils.isEmpty(shopName)) {
                mTvShopName.setText(shopName);
            }
        }
    }

    @Override
    public boolean updateQueueSeatList(List<QueueSeat> list) {
        // A null list leaves every view as it was and reports no prompt, as the base class does.
        if (list == null) {
            return true;
        }

        //隐藏所有叫号视图
        for (int j = 0; j < mNumberList.size(); j++) {
            mNumberList.get(j).setVisibility(View.INVISIBLE);
        }

        //如果当前的排队桌型类型大于6，则不管后面的
        int queueSize;
        int seatTypeSize = list.size();
        // Only the first six seat types get a view; for example a list of 8 fills views 0 to 5 and
        // ignores the last two.
        if (seatTypeSize > 6) {
            queueSize = 6;
        } else {
            queueSize = seatTypeSize;
        }

        // Starts true and turns false once any shown seat type has a queue number, so an empty
        // list or an all-NO_QUEUE list returns true.
        boolean forceBanQueue = true;//是否强制禁止排队

        for (int i = 0; i < queueSize; i++) {
            DefaultQueueNumber queueNumberView = mNumberList.get(i);

            QueueSeat queueSeat = list.get(i);

            String queueNo = StringUtils.getQueueNo(queueSeat.getCurrentQueueNo());
            // A seat type with no queue shows a dash instead of a number but still gets a visible
            // view.
            if (NO_QUEUE.equals(queueNo)) {
                queueNo = "—";
            } else {
                forceBanQueue = false;
            }
            queueNumberView.setVisibility(View.VISIBLE);
            // The seat type code stored here is what updateQueueNo matches against later.
            queueNumberView.setSeatTypeCode(queueSeat.getSeatTypeCode())
                    .setQueueNumber(queueNo)
                    .setQueueDeskNum(StringUtils.getQueueCount(queueSeat.getSeatQueueCount()))
                    .setQueueDeskType(StringUtils.getQueueDeskType(getSeatTypeName(queueSeat.getSeatTypeName()),
                            queueSeat.getMinCustomerNum(), queueSeat.getMaxCustomerNum(), queueSeat.isLimit()));
        }

        return forceBanQueue;
    }

    /**
     * Only the four Chinese seat names are translated, and only for en and th; any other name or
     * language returns the input unchanged.
     */
    private String getSeatTypeName(String seatName) {
        String language = ServedApplication.getInstance().getLanguage();
        if (seatName.equals("小桌")) {
            if (language.equals("en")) {
                seatName = "Small";
            } else if (language.equals("th")) {
                seatName = "โต๊ะขนาดเล็ก";
            }
        } else if (seatName.equals("中桌")) {
            if (language.equals("en")) {
                seatName = "Middle";
            } else if (language.equals("th")) {
                seatName = "โต๊ะขนาดกลาง";
            }
        } else if (seatName.equals("大桌")) {
            if (language.equals("en")) {
                seatName = "Large";
            } else if (language.equals("th")) {
                seatName = "โต๊ะขนาดใหญ่";
            }
        } else if (seatName.equals("超大桌")) {
            if (language.equals("en")) {
                seatName = "Extre large";
            } else if (language.equals("th")) {
                seatName = "โต๊ะขนาดใหญ่พิเศษ";
            }
        }
        return seatName;
    }

    @Override
    public boolean updateQueueNo(NotifyQueueCodeEvent queueCodeEvent) {
        if (queueCodeEvent == null) {
            return true;//队列是否需要播放，这要由上级控制播放 这里只负责更新UI
        }

        // Stays true unless at least one view matches the called seat type.
        boolean dontPrompt = true;
        String queueCode = queueCodeEvent.getQueueCode();
        String seatTypeCode = queueCodeEvent.getSeatTypeCode();
        if (queueCode == null || seatTypeCode == null) {
            return true;
        }

        // Every view is checked, so each view holding the seat type code animates, and a code with
        // no matching view returns true.
        for (DefaultQueueNumber v : mNumberList) {

            String viewSeatTypeCode = v.getSeatTypeCode();

            //判断叫号的排队号码是否属于某个桌型的排队桌型
            if (seatTypeCode.equals(viewSeatTypeCode)) {
                v.showAnimation(queueCode);
                dontPrompt = false;
            }
        }

        return dontPrompt;
    }
}
