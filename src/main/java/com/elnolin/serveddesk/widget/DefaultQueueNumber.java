/*
 * A default-style bar that shows a queue number with a desk type, a desk number and a queueing
 * label, all inflated from one layout. Colours come from the stored call-view template: the number
 * and desk number use the waiting and calling colours, and the two system labels use white or
 * black. showAnimation blinks the number in cycles of a fade-out and fade-in animator pair,
 * queueing numbers called meanwhile. The running number yields after at least five cycles if
 * another is waiting; otherwise it stops after ten and shows the latest setQueueNumber value in
 * the waiting colour. The setters ignore null and return this for chaining.
 */
package com.elnolin.serveddesk.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 默认样式号码展示bar
 */
public class DefaultQueueNumber extends FrameLayout {

    /** 最少播放次数 */
    private static final int ANIMATION_TIMES_AT_LEAST = 5;
    /** 最多播放次数 */
    private static final int ANIMATION_TIMES_AT_MOST = 10;

    /**
     * Colour resource ids, resolved when applied rather than stored as colour values.
     */
    private int waitingColor;
    private int callingColor;

    private TextView mTvQueueNumber;
    private TextView mTvQueueDeskType;
    private TextView mTvQueueDeskNum;

    private TextView mTvQueueing;
    /**
     * Held only for callers through getSeatTypeCode; nothing in this class reads it.
     */
    private String mSeatTypeCode;

    /** 动画播放的等待队列 */
    private BlockingQueue<String> mNumbersQueue = new LinkedBlockingQueue<>();

    /** 当前正在显示的一个ani */
    private boolean mAnimationShowing;

    /** 当前叫过的最后一个号 */
    private String mCurrentNumber;

    /** 当前号码已播放的次数 */
    private int mCurrentTimes;

    public String getSeatTypeCode() {
        return mSeatTypeCode;
    }

    public DefaultQueueNumber setSeatTypeCode(String seatTypeCode) {
        mSeatTypeCode = seatTypeCode;
        return this;
    }

    public DefaultQueueNumber(Context context) {
        this(context, null);
    }

    public DefaultQueueNumber(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultQueueNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All constructors funnel here, so the layout is inflated once per instance.
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        View view = inflate(context, R.layout.view_default_queue_number, this);
        mTvQueueNumber = (TextView) view.findViewById(R.id.tv_number);
        mTvQueueDeskType = (TextView) view.findViewById(R.id.tv_desk_type);
        mTvQueueDeskNum = (TextView) view.findViewById(R.id.tv_desk_num);

        mTvQueueing = (TextView) view.findViewById(R.id.tv_queueing);

        initTextColor(context);
    }

    public void initTextColor(Context context){
        CallViewTemplateSetting setting = AppSetting.CallViewTemplate.getCallViewTemplateSetting(context);
        // Colour types outside 0–3 keep the previous ids.
        switch (setting.getCallColorType()) {
            case 0:
                waitingColor = R.color.waiting_font_color_default;
                callingColor = R.color.calling_font_color_default;
                break;
            case 1:
                waitingColor = R.color.waiting_font_color_1;
                callingColor = R.color.calling_font_color_1;
                break;
            case 2:
                waitingColor = R.color.waiting_font_color_2;
                callingColor = R.color.calling_font_color_2;
                break;
            case 3:
                waitingColor = R.color.waiting_font_color_3;
                callingColor = R.color.calling_font_color_3;
                break;
        }
        mTvQueueNumber.setTextColor(getResources().getColor(waitingColor));
        // The desk number stays in the calling colour even when no blink is running.
        mTvQueueDeskNum.setTextColor(getResources().getColor(callingColor));
        // System colour types other than 0 and 1 leave these two labels with the colours from the
        // layout.
        switch (setting.getSystemColorType()){
            case 0:
                mTvQueueDeskType.setTextColor(getResources().getColor(R.color.system_font_color_white));
                mTvQueueing.setTextColor(getResources().getColor(R.color.system_font_color_white));
                break;
            case 1:
                mTvQueueDeskType.setTextColor(getResources().getColor(R.color.system_font_color_black));
                mTvQueueing.setTextColor(getResources().getColor(R.color.system_font_color_black));
                break;
        }
    }

    public DefaultQueueNumber setQueueNumber(String queueNumber) {
        if (queueNumber == null) {
            return this;
        }
        // Remembered during a blink and displayed when the blink ends, since the text update is
        // skipped while mAnimationShowing is true.
        mCurrentNumber = queueNumber;
        if (mAnimationShowing) {
            return this;
        }
        mTvQueueNumber.setText(queueNumber);
        return this;
    }

    public DefaultQueueNumber setQueueDeskType(String queueDeskType) {
        if (queueDeskType == null) {
            return this;
        }
        mTvQueueDeskType.setText(queueDeskType);
        return this;
    }

    /**
     * Null keeps the current desk number.
     */
    public DefaultQueueNumber setQueueDeskNum(String queueDeskNum) {
        if (queueDeskNum == null) {
            return this;
        }
        mTvQueueDeskNum.setText(queueDeskNum);
        return this;
    }

    public void showAnimation(String queueNumber) {
        if (queueNumber == null) {
            return;
        }
        if (mAnimationShowing) {
            // The queue is FIFO and unbounded; the number plays after the current one has run at
            // least five cycles.
            mNumbersQueue.offer(queueNumber);
            return;
        }
        startAnimation(queueNumber);
    }

    private void startAnimation(final String queueNumber) {
        /** 第一步初始化 */
        mTvQueueNumber.setText(queueNumber);
        // Resetting the shared counter here means a number polled from the queue starts its own
        // count from zero.
        mCurrentTimes = 0;
        mAnimationShowing = true;

        /** 第二步设置显示动画 */
        // 消失动画 1 -> 0
        final ValueAnimator animatorStart = ValueAnimator.ofFloat(1f, 0f);
        // 500 ms out plus 500 ms in gives about one second per cycle.
        animatorStart.setDuration(500);
        // 显示动画 0 -> 1
        final ValueAnimator animatorEnd = ValueAnimator.ofFloat(0f, 1f);
        animatorEnd.setDuration(500);

        // 开始监听
        animatorStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Switched to the calling colour on each fade-out frame; the waiting colour
                // returns only when the whole run finishes.
                mTvQueueNumber.setTextColor(getResources().getColor(callingColor));

                Float value = (Float) animation.getAnimatedValue();
                mTvQueueNumber.setAlpha(value);
                // 表明消失动画已经完成，开始播放显示动画
                if (value == 0f) {
                    // The end value 0 arrives on the last frame, so the fade-in is chained once
                    // per cycle.
                    animatorEnd.start();
                }
            }
        });

        // 开始监听
        animatorEnd.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                mTvQueueNumber.setAlpha(value);
                // 表明显示动画已经完成
                if (value == 1f) {
                    // Counts finished cycles; a lone number stops at ten, after about ten seconds.
                    mCurrentTimes++;
                    // 是否达到最多播放次数; a number still waiting after the tenth cycle plays next
                    if (mCurrentTimes < ANIMATION_TIMES_AT_MOST || !mNumbersQueue.isEmpty()) {
                        // For example, with two numbers waiting, each plays five cycles in turn
                        // until the queue is empty, and the last one then continues to ten cycles
                        // before stopping.
                        final int size = mNumbersQueue.size();
                        // 待叫号队列是否为0 和 是否达到最少播放次数
                        if (size > 0 && mCurrentTimes >= ANIMATION_TIMES_AT_LEAST) {
                            // 获取队列的头部（移除）开始动画
                            startAnimation(mNumbersQueue.poll());
                        } else {
                            // Restarts this same pair for another cycle of the current number.
                            animatorStart.start();
                        }
                    } else {
                        // 关闭所有的动画,显示最后一次的queueNumber号码
                        mAnimationShowing = false;
                        // Shows the last number passed to setQueueNumber, which need not be the
                        // one just animated.
                        mTvQueueNumber.setText(mCurrentNumber);
                        // Restores the idle colour after the run.
                        mTvQueueNumber.setTextColor(getResources().getColor(waitingColor));
                    }
                }
            }
        });

        /** 第三步启动动画 */
        animatorStart.start();
    }
}
