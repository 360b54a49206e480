/*
 * Stand-in for Tencent XG push's XGPushManager (a vendor push cloud, not rebuilt): reaches no
 * server. Registration hands out a token made on this device, the bound account is kept in
 * memory, and each result goes to the callback on the main looper and, as the SDK does, to the
 * app's XGPushBaseReceiver as an ACTION_FEEDBACK broadcast to the app's own package.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class XGPushManager {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static String sToken;
    private static String sAccount;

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
        Intent feedback = feedback(context, XGPushBaseReceiver.FEEDBACK_REGISTER);
        feedback.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, sToken);
        succeed(context, callback, sToken, feedback);
    }

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        if (sToken == null) {
            fail(callback, account, -1, "not registered");
            return;
        }
        sAccount = account;
        Intent feedback = feedback(context, XGPushBaseReceiver.FEEDBACK_SET_ACCOUNT);
        feedback.putExtra(XGPushBaseReceiver.EXTRA_NAME, account);
        succeed(context, callback, sToken, feedback);
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        if (TextUtils.equals(sAccount, account)) {
            sAccount = null;
        }
        Intent feedback = feedback(context, XGPushBaseReceiver.FEEDBACK_DELETE_ACCOUNT);
        feedback.putExtra(XGPushBaseReceiver.EXTRA_NAME, account);
        succeed(context, callback, sToken, feedback);
    }

    private static Intent feedback(Context context, int type) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, type);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
        return intent;
    }

    private static void succeed(final Context context, final XGIOperateCallback callback, final Object data, final Intent feedback) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(data, 0);
                }
                context.sendBroadcast(feedback);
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
