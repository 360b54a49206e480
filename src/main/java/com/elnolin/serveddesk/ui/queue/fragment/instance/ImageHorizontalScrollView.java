/*
 * Rebuilds the single child container of this horizontal scroll view from an adapter, repeating
 * the adapter's items so that fewer items fill more slots.
 */
package com.elnolin.serveddesk.ui.queue.fragment.instance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Function:图片水平滚动View
 */

public class ImageHorizontalScrollView extends HorizontalScrollView {

    public ImageHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSmoothScrollingEnabled(true);


    }



    /**
     * Fills the first child of this view with the adapter's views.
     *
     * @param context
     * @param adapter
     */
    public void setAdapter(Context context, HorizontalScrollViewAdapter adapter) {
        try {
            fillAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    private void fillAdapter(HorizontalScrollViewAdapter adapter) throws Exception {
        // setAdapter catches and logs this exception, so a missing child only leaves the view
        // unfilled.
        if (getChildCount() == 0)// 若无子元素
            throw new Exception("CmbHorizontalScrollView must have one child");
        if (adapter == null)
            return;
        ViewGroup container = (ViewGroup) getChildAt(0);
        container.removeAllViews();
        // The repeat count falls as the item count grows: up to 2 items repeat 8 times, 3 to 5
        // repeat three times, 6 to 8 twice, and more than 8 once, so 4 items give 12 views.
        int colum = 8;
        if (adapter.getCount() > 2) {
            colum = adapter.getCount() <= 5 ? 3 : adapter.getCount() <= 8 ? 2 : 1;
        }
        // 逐个填充子元素
        for (int i = 0; i < adapter.getCount() * colum; i++) {
            // Positions run past getCount, so the adapter receives indices up to the count times
            // the repeat, minus one.
            container.addView(adapter.getView(i, null, container));
        }
    }

}
