/*
 * Holds the background layout, text and picture views of one barrage item for the library's
 * view-based cache stuffer. Measure, layout and draw defer to the library's ViewHolder, and any
 * exception they throw is printed and swallowed instead of reaching the caller.
 */
package com.elnolin.serveddesk.ui.queue.fragment.barrage;

import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.ViewCacheStuffer;

public class InstanceDanMuViewHolder extends ViewCacheStuffer.ViewHolder {
    public LinearLayout bg;
    public TextView textView;
    public ImageView imageView;

    public InstanceDanMuViewHolder(View itemView) {
        super(itemView);
        // findViewById gives null for an id missing from the inflated layout. The layout passed in
        // must contain ll_bg, tv_danmu and iv_instance.
        bg = (LinearLayout) itemView.findViewById(R.id.ll_bg);
        textView = (TextView) itemView.findViewById(R.id.tv_danmu);
        imageView = (ImageView) itemView.findViewById(R.id.iv_instance);
    }

    @Override
    public void measure(int widthSpec, int heightSpec) {
        try {
            super.measure(widthSpec, heightSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        try {
            super.layout(l, t, r, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas, AndroidDisplayer.DisplayerConfig config) {
        try {
            super.draw(canvas, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
