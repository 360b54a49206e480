/*
 * Holds the child views of one barrage item for the library's view-based cache stuffer: one text
 * view, one picture and three fire icons, all looked up by id. Measure, layout and draw pass
 * straight to the library's ViewHolder. Any exception they throw is printed and swallowed rather
 * than reaching the caller.
 */
package com.elnolin.serveddesk.ui.queue.fragment.barrage;

import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.ViewCacheStuffer;

public class CommendInstanceViewHolder extends ViewCacheStuffer.ViewHolder {
    public TextView textView;
    public ImageView imageView;
    public ImageView fire_1;
    public ImageView fire_2;
    public ImageView fire_3;
    public CommendInstanceViewHolder(View itemView) {
        super(itemView);
        // findViewById gives null for an id the inflated layout lacks. The layout passed in must
        // hold tv_danmu, iv_instance and the three fire ids for these fields to be usable.
        textView = (TextView) itemView.findViewById(R.id.tv_danmu);
        fire_1 = (ImageView) itemView.findViewById(R.id.img_fire_1);
        fire_2 = (ImageView) itemView.findViewById(R.id.img_fire_2);
        fire_3 = (ImageView) itemView.findViewById(R.id.img_fire_3);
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
