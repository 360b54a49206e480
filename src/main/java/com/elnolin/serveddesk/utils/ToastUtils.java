/*
 * Shows toasts with the global context; the Safe methods post to the main looper, so they can be
 * called from any thread.
 */
package com.elnolin.serveddesk.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast工具，使用全局Context；*Safe方法可在任意线程调用，统一在主线程显示
 */
public class ToastUtils {

    /**
     * Bound to the main looper, so everything posted here runs on the UI thread whatever thread
     * posts it.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showLongToastSafe(final String text) {
        // Posts even when the caller is already on the main thread, so the toast appears after the
        // current message ends.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ContextUtils.getContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showLongToastSafe(final int resId) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ContextUtils.getContext(), resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 需在主线程调用
     */
    public static void showShortToast(int resId) {
        Toast.makeText(ContextUtils.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
