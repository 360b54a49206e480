/*
 * Android platform that posts callbacks to the main thread through a Handler on the main Looper
 * and logs to Logcat, splitting long messages.
 */
package com.ralsalor.mobile.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

final class PlatformAndroid extends Platform {

    private static final String TAG = "Network";

    private static final String TAGLONG = "Network[LLog]";

    private MainThreadExecutor executor = new MainThreadExecutor();

    @Override
    Executor getCallbackExecutor() {
        return executor;
    }

    /**
     * 超过4000字符的消息，拆分成多段日志打印
     */
    @Override
    void log(String message) {
        int length = message.length();
        // Logcat truncates long entries, so a 9000-character message prints as chunks of 4000,
        // 4000 and 1000 under the long tag, with Math.min clamping the last end.
        if (length > 4000) {
            int end;
            for (int start = 0; start < length; start = end) {
                end = start + 4000;
                Log.d(TAGLONG, message.substring(start, Math.min(end, length)));
            }
        } else {
            Log.d(TAG, message);
        }
    }

    // 异步回调主线程执行器
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            // post only queues r, so execute returns before r runs on the main thread.
            handler.post(r);
        }
    }

}
