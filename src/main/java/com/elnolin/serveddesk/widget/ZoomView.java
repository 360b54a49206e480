/*
 * Wraps one ImageView from an inflated layout, with its image and pixel size taken from XML
 * attributes; setIvZoom can later resize that image in dp.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.utils.ViewUtils;

public class ZoomView extends LinearLayout {

    private ImageView innerView;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.zoom_view, null);
        addView(view);
        innerView = view.findViewById(R.id.inner_view);
        // src_img falls back to R.drawable.bg, and a missing img_width or img_height gives 0
        // pixels in that dimension.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ZoomView);
        int ivSrc = typedArray.getResourceId(R.styleable.ZoomView_src_img, R.drawable.bg);
        int width = typedArray.getDimensionPixelSize(R.styleable.ZoomView_img_width, 0);
        int height = typedArray.getDimensionPixelSize(R.styleable.ZoomView_img_height, 0);

        innerView.setImageResource(ivSrc);
        // The image's existing params from the inflated layout are changed in place, in the
        // constructor and so before any measuring takes place.
        ViewGroup.LayoutParams params = innerView.getLayoutParams();
        params.height = height;
        params.width = width;
        typedArray.recycle();
    }

    public void setIvZoom(Context context, int ivWidthDip, int ivHeightDip){

        // New params replace the old ones entirely, so the size set from attributes is lost. Width
        // and height go through dpToPx, while the 1-pixel left and right margins are raw pixels.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.height = ViewUtils.dpToPx(ivHeightDip);
        params.width = ViewUtils.dpToPx(ivWidthDip);
        params.setMargins(1, 0, 1, 0);
        innerView.setLayoutParams(params);

    }
}
