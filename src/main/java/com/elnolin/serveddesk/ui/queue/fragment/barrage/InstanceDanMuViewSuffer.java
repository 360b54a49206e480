/*
 * Supplies the views for the danmaku library's view-cached items, where each item's tag, an
 * InstanceDanMuVo, decides between a plain bullet layout and a recommendation layout. The library
 * asks getItemViewType for a type, onCreateViewHolder builds a holder for that type, and
 * onBindViewHolder fills it from the item's text and tag. The type numbers must agree across all
 * three methods: 0 is plain and 1 is recommended. releaseResource empties an item's styled text
 * before handing it back to the base class.
 */
package com.elnolin.serveddesk.ui.queue.fragment.barrage;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.view.View;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.model.InstanceDanMuVo;
import com.elnolin.serveddesk.utils.ContextUtils;
import com.elnolin.serveddesk.utils.ViewUtils;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.ViewCacheStuffer;

public class InstanceDanMuViewSuffer extends ViewCacheStuffer<ViewCacheStuffer.ViewHolder> {
    @Override
    public ViewHolder onCreateViewHolder(int type) {
        ViewHolder viewHolder;
        // Type 0 inflates the plain layout; any other type, in practice 1 from getItemViewType,
        // inflates the recommendation layout with its flame icons.
        if (type == 0) {
            viewHolder = new InstanceDanMuViewHolder(View.inflate(ContextUtils.getContext(), R.layout.view_danmu, null));
        } else {
            viewHolder = new CommendInstanceViewHolder(View.inflate(ContextUtils.getContext(), R.layout.view_recommen_danmu, null));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(int type, ViewHolder holder, BaseDanmaku baseDanmaku, AndroidDisplayer.DisplayerConfig displayerConfig, TextPaint textPaint) {
        try {
            InstanceDanMuVo tag;
            // A tag that is not an InstanceDanMuVo throws ClassCastException here, which the catch
            // below logs, leaving the holder as it was.
            tag = (InstanceDanMuVo) baseDanmaku.tag;
            if (tag == null) {
                return;
            }
            int recommendLevel = tag.getRecommendLevel();
            float itemWeight = tag.getItemWeight();
            if (type == 1) {
                CommendInstanceViewHolder viewHolder = (CommendInstanceViewHolder) holder;
                viewHolder.textView.setText(baseDanmaku.text);
                // Levels 1 to 3 show that many flame icons; any other level leaves their
                // visibility as the recycled view last had it.
                switch (recommendLevel) {
                    case 1:
                        viewHolder.fire_1.setVisibility(View.VISIBLE);
                        viewHolder.fire_2.setVisibility(View.GONE);
                        viewHolder.fire_3.setVisibility(View.GONE);
                        break;
                    case 2:
                        viewHolder.fire_1.setVisibility(View.VISIBLE);
                        viewHolder.fire_2.setVisibility(View.VISIBLE);
                        viewHolder.fire_3.setVisibility(View.GONE);

                        break;
                    case 3:
                        viewHolder.fire_1.setVisibility(View.VISIBLE);
                        viewHolder.fire_2.setVisibility(View.VISIBLE);
                        viewHolder.fire_3.setVisibility(View.VISIBLE);
                        break;
                }
                // A recycled bitmap cannot be drawn, so both a null and a recycled bitmap fall
                // back to the default avatar.
                if (tag.getBitmap() == null || tag.getBitmap().isRecycled()) {
                    viewHolder.imageView.setImageResource(R.drawable.ic_danmu_default_avatar);
                } else {
                    viewHolder.imageView.setImageBitmap(tag.getBitmap());
                }
            } else if (type == 0) {
                InstanceDanMuViewHolder bullet = (InstanceDanMuViewHolder) holder;
                // A weight above 0.5 picks the larger size, so 0.6 gives 18 and exactly 0.5 gives
                // 16.
                if (itemWeight > 0.5) {
                    bullet.textView.setTextSize(ViewUtils.spToPx(18));
                } else {
                    bullet.textView.setTextSize(ViewUtils.spToPx(16));
                }
                bullet.textView.setText(baseDanmaku.text);
                bullet.textView.setPadding(ViewUtils.dpToPx(30), ViewUtils.dpToPx(10), ViewUtils.dpToPx(30), ViewUtils.dpToPx(10));
                bullet.bg.setBackgroundResource(tag.getBgColorRes());
                // Unlike the recommended layout, the plain bullet hides its image rather than
                // showing a default when there is no usable bitmap.
                if (tag.getBitmap() == null || tag.getBitmap().isRecycled()) {
                    bullet.imageView.setVisibility(View.GONE);
                } else {
                    bullet.imageView.setVisibility(View.VISIBLE);
                    bullet.imageView.setImageBitmap(tag.getBitmap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int type, BaseDanmaku baseDanmaku) {
        try {
            InstanceDanMuVo tag = (InstanceDanMuVo) baseDanmaku.tag;
            if (tag != null) {
                // Any positive recommend level maps to type 1; zero or negative, a null tag, or a
                // failed cast all give type 0.
                return tag.getRecommendLevel() > 0 ? 1 : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        try {
            // Only text built as a SpannableStringBuilder is emptied; other text goes straight to
            // the base release.
            if (danmaku.text instanceof SpannableStringBuilder) {
                SpannableStringBuilder text = (SpannableStringBuilder) danmaku.text;
                ImageSpan[] imageSpans = text.getSpans(0, text.length(), ImageSpan.class);
                for (ImageSpan span : imageSpans) {
                    Drawable drawable = span.getDrawable();
                    // Clearing each drawable's callback stops it from holding a reference back to
                    // the view it was drawn in.
                    drawable.setCallback(null);
                }
                text.clearSpans();
                text.clear();
                danmaku.text = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.releaseResource(danmaku);
    }
}
