/*
 * Grid layout manager whose programmatic smooth scrolls move at a fixed pace derived from screen
 * density; layout and touch scrolling are inherited unchanged.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**自定义GridLayoutManager，调整平滑滚动的速度*/
public class MyGridLayoutManager extends GridLayoutManager {

    /**
     * Set in the constructor to twice the screen density and divided by the display density below,
     * giving a time per pixel.
     */
    private float MILLISECONDS_PER_INCH = 1f;


    public MyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        MILLISECONDS_PER_INCH = context.getResources().getDisplayMetrics().density * 2;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // With equal densities the result is 2 ms per pixel: density 3 gives 6 / 3
                        // = 2, so a 600 px scroll takes about 1.2 s on any screen density.
                        return MILLISECONDS_PER_INCH / displayMetrics.density;
                        //返回：滑过1px时经历的时间(ms)。
                    }

                    @Nullable
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegating to the grid manager gives the scroller the direction toward
                        // the target position, which it needs while the target view is not yet
                        // laid out.
                        return MyGridLayoutManager.this
                                .computeScrollVectorForPosition(targetPosition);
                    }
                };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
