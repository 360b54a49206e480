/*
 * Caches the screen density, the scaled density and the pixel size once, when the class loads, so
 * later display changes are not reflected. The conversions round by adding 0.5 and then
 * truncating; for example, dpToPx(3) at density 1.5 gives 4.5 + 0.5 = 5.
 */
package com.elnolin.serveddesk.utils;

import android.util.DisplayMetrics;

import com.elnolin.serveddesk.ServedApplication;

/**
 * Screen metrics access and dp/px/sp conversion helpers.
 */
public class ViewUtils {
    private static float density,
            scaledDensity;
    private static int widthPixels, heightPixels;

    static {
        // Requires ServedApplication.getInstance() to be available before this class is first
        // used.
        final DisplayMetrics displayMetrics = ServedApplication.getInstance().getResources().getDisplayMetrics();
        density = displayMetrics.density;
        scaledDensity = displayMetrics.scaledDensity;
        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;
    }

    public static float getDisplayMetricsDensity() {
        return density;
    }

    public static float getDisplayMetricsScaledDensity() {
        return scaledDensity;
    }

    public static int getDisplayMetricsWidthPixels() {
        return widthPixels;
    }

    public static int getDisplayMetricsHeightPixels() {
        return heightPixels;
    }

    public static int dpToPx(float dp) {
        // Truncation goes toward zero, so this rounding only holds for non-negative input.
        return (int) (dp * density + 0.5f);
    }

    public static int pxToDp(float px) {
        return (int) (px / density + 0.5f);
    }

    public static int pxToSp(float px) {
        // The sp conversions use scaledDensity, which includes the user's font scale.
        return (int) (px / scaledDensity + 0.5f);
    }

    public static int spToPx(float sp) {
        return (int) (sp * scaledDensity + 0.5f);
    }

}
