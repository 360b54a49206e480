/*
 * Builds a bar from an inflated layout with an image at each end and an inner layout between them.
 * The constructor reads three optional XML attributes for the two end images and the inner
 * background, and setIvZoom later resizes only the inner layout in dp.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.utils.ViewUtils;

public class TwoEdgeView extends LinearLayout {

    private LinearLayout innerView;

    public TwoEdgeView(Context context) {
        this(context, null);
    }

    public TwoEdgeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoEdgeView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is inflated with no parent, so its root's own layout params are not applied;
        // addView then gives it default child params from this LinearLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.two_edge_view_layout, null);
        addView(view);

        innerView = view.findViewById(R.id.inner_view);
        ImageView ivLift = view.findViewById(R.id.iv_lift);
        ImageView ivRight = view.findViewById(R.id.iv_right);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TwoEdgeView);
        // Each end image falls back to R.drawable.bg when its attribute is missing, and the inner
        // background falls back to white_edge_nomal_a0.
        int ivSrcLift = typedArray.getResourceId(R.styleable.TwoEdgeView_edge_left, R.drawable.bg);
        int ivSrcRight = typedArray.getResourceId(R.styleable.TwoEdgeView_edge_right, R.drawable.bg);

        int viewBackResId = typedArray.getResourceId(R.styleable.TwoEdgeView_inner_bg, R.drawable.white_edge_nomal_a0);
        innerView.setBackgroundResource(viewBackResId);

        ivLift.setImageResource(ivSrcLift);
        ivRight.setImageResource(ivSrcRight);
        typedArray.recycle();
    }

    public void setIvZoom(Context context, int ivWidthDip, int ivHeightDip) {

        // The MATCH_PARENT values are overwritten at once, so only the dp-converted size counts.
        // Left, top and right margins are 5 dp, while the bottom margin is 2 raw pixels.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.height = ViewUtils.dpToPx(ivHeightDip);
        params.width = ViewUtils.dpToPx(ivWidthDip);
        params.setMargins(ViewUtils.dpToPx(5),
                ViewUtils.dpToPx(5),
                ViewUtils.dpToPx(5),
                2);
        innerView.setLayoutParams(params);
    }
}
