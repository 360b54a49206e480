/*
 * Shows a loading indicator made of a frame animation and a caption, and ties starting and
 * stopping that animation to making the view visible or gone.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

public class LoadingView extends FrameLayout {

    private ImageView mLoadingImv;
    private AnimationDrawable mAnimationDrawable;
    private TextView mLoadingTv;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = View.inflate(context, R.layout.view_loading, this);
        mLoadingImv = (ImageView) view.findViewById(R.id.image_loading);
        mLoadingTv = (TextView) view.findViewById(R.id.tv_loading);
        // The cast requires the layout to give the loading image a frame-animation drawable; the
        // null checks in show and hide cover an image with no drawable.
        mAnimationDrawable = (AnimationDrawable) mLoadingImv.getDrawable();
    }

    /**
     * Returns this so the caption can be set and show called in one chained expression.
     */
    public LoadingView setText(String text){
        mLoadingTv.setText(text);
        return this;
    }

    public void show() {
        if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()) {
            mAnimationDrawable.start();
        }

        setVisibility(View.VISIBLE);
    }

    /**
     * Stopping first keeps frames from running while hidden, and GONE rather than INVISIBLE frees
     * the space the indicator took in its parent.
     */
    public void hide() {
        if (mAnimationDrawable != null && mAnimationDrawable.isRunning()) {
            mAnimationDrawable.stop();
        }

        setVisibility(View.GONE);
    }
}
