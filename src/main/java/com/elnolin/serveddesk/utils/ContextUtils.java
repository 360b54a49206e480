/*
 * Holds the application context in a static field so that helpers without a Context parameter can
 * reach resources and system services.
 */
package com.elnolin.serveddesk.utils;

import android.content.Context;

/**
 * 全局Context，由ServedApplication在启动时初始化
 */
public class ContextUtils {

    private static Context sContext;

    private ContextUtils() {
    }

    /**
     * Keeps the application context, so holding it statically leaks no activity.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        // Returns null until init has run.
        return sContext;
    }
}
