/*
 * Shows a queue number and, when showAnimation is called, blinks it in the calling colour by
 * chaining a fade-out and fade-in animator pair for each cycle. Numbers called while a blink is
 * running wait in a FIFO queue. The running number yields to the next one after at least five
 * cycles. If none is waiting, it stops after ten cycles, restores the waiting colour, and shows
 * either the animated number or the latest setQueueNumber value, depending on
 * showAnimationLastNum. The mAnimationShowing flag routes setQueueNumber and showAnimation calls
 * while a blink runs.
 */
package com.elnolin.serveddesk.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * 叫号的第一排数字
 */

public class CallNumberView extends FrameLayout {
    /**
     * 最少播放次数
     */
    private static final int ANIMATION_TIMES_AT_LEAST = 5;
    /**
     * 最多播放次数
     */
    private static final int ANIMATION_TIMES_AT_MOST = 10;
    private TextView mTvNumber;

    /**
     * Both hold colour resource ids, which are resolved with getResources().getColor when applied.
     */
    private int waitingColor;
    private int callingColor;

    /**
     * 动画播放的等待队列
     */
    private BlockingQueue<String> mNumbersQueue = new LinkedBlockingQueue<>();
    /**
     * 当前正在显示的一个ani
     */
    private boolean mAnimationShowing;
    /**
     * 当前叫过的最后一个号
     */
    private String mCurrentNumber;
    /**
     * 当前号码已播放的次数
     */
    private int mCurrentTimes;
    /**
     * 动画结束后是否保持显示最后播放的号, 否则显示默认号
     */
    private boolean showAnimationLastNum = false;

    public CallNumberView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public CallNumberView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CallNumberView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.view_call_number, this);
        mTvNumber = (TextView) view.findViewById(R.id.tv_number);

        initTextColor(context);
    }

    public void initTextColor(Context context) {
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

        mTvNumber.setTextColor(getResources().getColor(waitingColor));
    }

    public CallNumberView setQueueNumber(String queueNumber) {
        if (queueNumber == null) {
            return this;
        }
        // Recorded even mid-animation so it can be shown once the blink ends; the text itself is
        // deferred until then so the animated number is not replaced.
        mCurrentNumber = queueNumber;
        if (mAnimationShowing) {
            return this;
        }
        mTvNumber.setText(queueNumber);
        return this;
    }

    public void showAnimation(String queueNumber) {
        if (queueNumber == null) {
            return;
        }
        if (mAnimationShowing) {
            // The queue is unbounded, so offer succeeds; the number waits until the running one
            // has played its minimum cycles.
            mNumbersQueue.offer(queueNumber);
            return;
        }
        startAnimation(queueNumber);
    }

    /**
     * Each call builds a fresh animator pair whose listeners refer to that pair and to this call's
     * queueNumber, while mCurrentTimes and mAnimationShowing are shared state reset here.
     */
    private void startAnimation(final String queueNumber) {
        /**
         * 第一步初始化
         */
        mTvNumber.setText(queueNumber);
        mCurrentTimes = 0;
        mAnimationShowing = true;

        /**
         * 第二步设置显示动画
         */
        // 消失动画 1 -> 0
        final ValueAnimator animatorStart = ValueAnimator.ofFloat(1f, 0f);
        // One cycle is a 500 ms fade-out followed by a 500 ms fade-in, about one second, so a lone
        // number blinks for about ten seconds.
        animatorStart.setDuration(500);
        // 显示动画 0 -> 1
        final ValueAnimator animatorEnd = ValueAnimator.ofFloat(0f, 1f);
        animatorEnd.setDuration(500);

        // 开始监听
        animatorStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Set on every frame of the fade-out so the calling colour is in place from the
                // first cycle.
                mTvNumber.setTextColor(getResources().getColor(callingColor));

                Float value = (Float) animation.getAnimatedValue();
                mTvNumber.setAlpha(value);
                // 表明消失动画已经完成，开始播放显示动画
                if (value == 0f) {
                    // The exact compare works because the final frame delivers the end value 0;
                    // the fade-in is started from here rather than from an end listener.
                    animatorEnd.start();
                }
            }
        });

        // 开始监听
        animatorEnd.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                mTvNumber.setAlpha(value);
                // 表明显示动画已经完成
                if (value == 1f) {
                    // Counts the completed fade-out/fade-in cycles of the current number.
                    mCurrentTimes++;
                    // 是否达到最多播放次数; a number still waiting after the tenth cycle plays next
                    if (mCurrentTimes < ANIMATION_TIMES_AT_MOST || !mNumbersQueue.isEmpty()) {
                        // For example, if B is offered during A's second cycle, cycles 2–4 restart
                        // the pair because the count is below five; after cycle 5, B is polled and
                        // started with the count reset to 0.
                        final int size = mNumbersQueue.size();
                        // 待叫号队列是否为0 和 是否达到最少播放次数
                        if (size > 0 && mCurrentTimes >= ANIMATION_TIMES_AT_LEAST) {
                            // 获取队列的头部（移除）开始动画
                            startAnimation(mNumbersQueue.poll());
                        } else {
                            // Reuses this pair, so the fade-out listener starts the next cycle.
                            animatorStart.start();
                        }
                    } else {
                        // 关闭所有的动画,显示最后一次的queueNumber号码
                        mAnimationShowing = false;
                        // True shows this pair's queueNumber; false shows the last number given to
                        // setQueueNumber, which may differ.
                        if (showAnimationLastNum) {
                            mTvNumber.setText(queueNumber);
                        } else {
                            mTvNumber.setText(mCurrentNumber);
                        }
                        mTvNumber.setTextColor(getResources().getColor(waitingColor));
                    }
                }
            }
        });

        /**
         * 第三步启动动画
         */
        animatorStart.start();
    }

    /**
     * 动画结束后是否保持显示最后播放的号
     *
     * @param showAnimationLastNum true 显示最后播放的号  false 显示默认号
     */
    public void setShowAnimationLastNum(boolean showAnimationLastNum) {
        // Read when a blink finishes, so a change also affects a blink that is already running.
        this.showAnimationLastNum = showAnimationLastNum;
    }
}
