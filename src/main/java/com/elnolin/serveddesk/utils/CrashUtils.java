/*
 * Logs every uncaught exception and then passes it on to whichever default handler was installed
 * before init, so the platform's usual crash handling still happens.
 */
package com.elnolin.serveddesk.utils;

import android.util.Log;

/**
 * 未捕获异常处理：记录日志后交给原来的处理器
 */
public class CrashUtils implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashUtils";

    private static final CrashUtils INSTANCE = new CrashUtils();

    /**
     * The handler that was in place before init; it gets each exception after it is logged.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashUtils() {
    }

    public static CrashUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler once; later calls keep the first setup.
     */
    public void init() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName(), throwable);
        // With no earlier handler the exception is only logged, and the thread still ends.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
