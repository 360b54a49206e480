/*
 * Supplies one ImageView per recommended dish image for ImageHorizontalScrollView. The path list
 * is shared with the caller, and each view gets a fixed width, the full strip height, and its
 * image loaded through ImageLoadUtils.
 */
package com.elnolin.serveddesk.ui.queue.fragment.instance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnolin.serveddesk.utils.ImageLoadUtils;
import com.elnolin.serveddesk.utils.ViewUtils;

import java.util.List;

/**
 * Function:推荐菜图片条的适配器，每项为一张图片
 */
public class HorizontalScrollViewAdapter extends BaseAdapter {

    /** 每张图片的宽度(dp)，高度占满图片条 */
    private static final int ITEM_WIDTH_DP = 240;
    /**
     * Used on both sides, so each image takes 240 + 5 + 5 = 250 dp of the strip.
     */
    private static final int ITEM_MARGIN_DP = 5;

    private Context mContext;
    /**
     * The caller's list itself; changes the caller makes to it show up in this adapter.
     */
    private List<String> mImagePaths;

    public HorizontalScrollViewAdapter(Context context, List<String> imagePaths) {
        mContext = context;
        mImagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return mImagePaths.size();
    }

    /**
     * ImageHorizontalScrollView repeats the list, so positions past getCount() wrap around.
     */
    @Override
    public Object getItem(int position) {
        return mImagePaths.get(position % mImagePaths.size());
    }

    @Override
    public long getItemId(int position) {
        // Returns the raw position, so wrapped positions that show the same image still get
        // different ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; otherwise a new one is made.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.dpToPx(ITEM_WIDTH_DP),
                ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = ViewUtils.dpToPx(ITEM_MARGIN_DP);
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoadUtils.showImage(mContext, (String) getItem(position), imageView);
        return imageView;
    }
}
