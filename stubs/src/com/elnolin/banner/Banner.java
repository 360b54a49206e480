/*
 * Stand-in for the maker's banner module (com.elnolin.banner.Banner): a small image carousel.
 * A FrameLayout holding one ImageView per image URL, loaded through Glide; one page is visible at a
 * time and auto-play turns to the next page every 15 s (the time per image the callers allow).
 */
package com.elnolin.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private static final long PAGE_TIME = 15 * 1000;
    private final List<ImageView> mPages = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurrent;
    private boolean mAutoPlay;

    private final Runnable mTurnTask = new Runnable() {
        @Override
        public void run() {
            if (mPages.size() > 1) {
                showPage((mCurrent + 1) % mPages.size());
            }
            mHandler.postDelayed(this, PAGE_TIME);
        }
    };

    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the pages with the given image URLs (the list is copied) and shows the first one.
     * Auto-play, if on, restarts its timer.
     */
    public void setImages(List<String> urls) {
        clearPages();
        if (urls != null) {
            for (String url : urls) {
                ImageView page = new ImageView(getContext());
                page.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                Glide.with(getContext()).load(url).into(page);
                mPages.add(page);
            }
        }
        showPage(0);
        if (mAutoPlay) {
            startAutoPlay();
        }
    }

    public void startAutoPlay() {
        mAutoPlay = true;
        mHandler.removeCallbacks(mTurnTask);
        mHandler.postDelayed(mTurnTask, PAGE_TIME);
    }

    public void stopAutoPlay() {
        mAutoPlay = false;
        mHandler.removeCallbacks(mTurnTask);
    }

    /** Stops auto-play and drops the pages and their images. */
    public void release() {
        stopAutoPlay();
        clearPages();
    }

    private void clearPages() {
        for (ImageView page : mPages) {
            Glide.clear(page);
        }
        mPages.clear();
        removeAllViews();
        mCurrent = 0;
    }

    private void showPage(int index) {
        mCurrent = index;
        for (int i = 0; i < mPages.size(); i++) {
            mPages.get(i).setVisibility(i == index ? VISIBLE : INVISIBLE);
        }
    }
}
