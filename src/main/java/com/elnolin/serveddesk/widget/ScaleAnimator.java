/*
 * Replaces a RecyclerView's default item-add animation with a two-phase pop-in: a new item fades
 * in and grows from nothing to 1.5 times its size, then shrinks back to normal size. Remove, move
 * and change animations still come from DefaultItemAnimator.
 */
package com.elnolin.serveddesk.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/*
 * Describe:自定义添加动画
 */
public class ScaleAnimator extends DefaultItemAnimator {
    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View v = holder.itemView;
        // Starting at alpha 0 hides the item until the grow phase begins writing alpha.
        v.setAlpha(0);

        final ValueAnimator scale = ValueAnimator.ofFloat(1.5f, 1.0f);
        scale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                v.setScaleX(cVal);
                v.setScaleY(cVal);

            }
        });
        // The add ends with the shrink phase; the list is told so it can recycle the holder.
        scale.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchAddFinished(holder);
            }
        });
        // 设置动画数值以及持续时间
        final ValueAnimator grow = ValueAnimator.ofFloat(0.0f, 1.5f);
        grow.setDuration(200).start();
        grow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //监听动画当前的value值
                float cVal = (Float) animation.getAnimatedValue();
                v.setAlpha(cVal);
                v.setScaleX(cVal);
                v.setScaleY(cVal);
                // The shrink phase starts only when the grow value equals exactly 1.5, which
                // happens on the grow animator's final frame when it lands on its end value;
                // shrink then runs for 200 ms from 1.5 to 1.0.
                if (cVal == 1.5f) {
                    scale.setDuration(200).start();
                }
            }
        });

        // true reports that work was scheduled for this holder; the holder counts as finished only
        // when dispatchAddFinished runs at the end of the shrink.
        return true;
    }
}
