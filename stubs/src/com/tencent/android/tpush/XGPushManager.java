/*
 * Stand-in for Tencent XG push's XGPushManager (a vendor push cloud, not rebuilt): reaches no
 * server. Registration hands out a token made on this device, and each result goes to the
 * callback on the main looper.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class XGPushManager {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static String sToken;

    private XGPushManager() {
    }

    /** Fails when no access key was set through XGPushConfig. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (TextUtils.isEmpty(XGPushConfig.getAccessKey())) {
            fail(callback, null, -1, "access key not set");
            return;
        }
        synchronized (XGPushManager.class) {
            if (sToken == null) {
                sToken = UUID.randomUUID().toString().replace("-", "");
            }
        }
        succeed(callback, sToken);
    }

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        if (sToken == null) {
            fail(callback, account, -1, "not registered");
            return;
        }
        succeed(callback, sToken);
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        succeed(callback, sToken);
    }

    private static void succeed(final XGIOperateCallback callback, final Object data) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(data, 0);
                }
            }
        });
    }

    private static void fail(final XGIOperateCallback callback, final Object data, final int errCode, final String msg) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFail(data, errCode, msg);
                }
            }
        });
    }
}
