/*
 * Helpers that load a URL into an ImageView with Glide. The four showImage overloads share the
 * same loading and failure drawables and differ only in whether they fix the decode size with
 * override and whether they apply GlideRoundTransform built from the context and size. showAvatar
 * is the odd one out: it sets no placeholder and takes the failure drawable from the caller. Each
 * call starts its own Glide request bound to the given context.
 */
package com.elnolin.serveddesk.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elnolin.serveddesk.R;

public class ImageLoadUtils {
    public static void showImage(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.img_loading)
                .error(R.drawable.img_loadfail)
                .into(imageView);
    }

    /**
     * size is passed unchanged to the GlideRoundTransform constructor.
     */
    public static void showImage(Context context, String url, ImageView imageView, int size) {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.img_loading)
                .error(R.drawable.img_loadfail)
                .transform(new GlideRoundTransform(context, size))
                .into(imageView);
    }

    /**
     * override makes Glide decode to width by height instead of the view's measured size; the
     * transform is applied after that.
     */
    public static void showImage(Context context, String url, int width, int height, ImageView imageView, int size) {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.img_loading)
                .error(R.drawable.img_loadfail)
                .override(width, height)
                .transform(new GlideRoundTransform(context, size))
                .into(imageView);
    }

    public static void showImage(Context context, String url, int width, int height, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.img_loading)
                .error(R.drawable.img_loadfail)
                .override(width, height)
                .into(imageView);
    }

    /**
     * errorImg is a drawable resource id shown only when the load fails; there is no placeholder
     * while loading.
     */
    public static void showAvatar(Context context, String url, int errorImg, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .error(errorImg)
                .into(imageView);
    }
}
