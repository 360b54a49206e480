/*
 * A single-line TextView that scrolls its text from the right edge to past the left edge again and
 * again, whatever the text length. startScroll sets a flag and posts scrollOnce. scrollOnce starts
 * one linear Scroller pass. TextView's computeScroll moves the text, and when a pass ends the
 * override starts the next. onSizeChanged starts a pass once the view gets a width, and stopScroll
 * clears the flag and resets the offset.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * 单行滚动文字：文字从右侧进入、向左移出后重新开始，文字长短都会滚动
 */
public class MarqueeView extends TextView {

    /** 滚动速度，dp/秒 */
    private static final int SPEED_DP_PER_SECOND = 80;

    private Scroller mScroller;
    private boolean mScrolling;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        // No ellipsis and horizontal scrolling lay the text out at its full length, so long text
        // is moved and not cut.
        setEllipsize(null);
        setHorizontallyScrolling(true);
        mScroller = new Scroller(context, new LinearInterpolator());
        // Hands the scroller to TextView, whose computeScroll moves the text by the scroller's
        // current offset.
        setScroller(mScroller);
    }

    /**
     * Starts (or restarts) scrolling the current text from the right edge. Safe before layout: a
     * view without a width starts in onSizeChanged.
     */
    public void startScroll() {
        mScrolling = true;
        // Posted so the pass starts after the current message, once a pending layout may have
        // given the view its width.
        post(new Runnable() {
            @Override
            public void run() {
                scrollOnce();
            }
        });
    }

    /**
     * 停止滚动，文字回到起始位置
     */
    public void stopScroll() {
        mScrolling = false;
        mScroller.abortAnimation();
        scrollTo(0, 0);
    }

    private void scrollOnce() {
        if (!mScrolling) {
            return;
        }
        int viewWidth = getWidth();
        if (viewWidth <= 0) {
            // With no width yet, onSizeChanged starts the pass later.
            return;
        }
        int textWidth = (int) getPaint().measureText(getText().toString());
        int distance = viewWidth + textWidth;
        float speed = SPEED_DP_PER_SECOND * getResources().getDisplayMetrics().density;
        // For example a 1000 px view, 600 px of text and density 2 give a speed of 160 px/s, a
        // distance of 1600 px and a duration of 10000 ms.
        int duration = (int) (distance * 1000 / speed);
        // Starting at -viewWidth places the text just beyond the right edge; it ends at textWidth,
        // just past the left edge.
        mScroller.startScroll(-viewWidth, 0, distance, 0, duration);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change in width starts a pass, with the distance worked out for the new width.
        if (w != oldw) {
            scrollOnce();
        }
    }

    @Override
    public void computeScroll() {
        // computeScroll runs during drawing, so a finished pass is noticed on the next frame.
        super.computeScroll();
        // One pass finished: start the next one from the right edge.
        if (mScrolling && mScroller.isFinished()) {
            scrollOnce();
        }
    }
}
