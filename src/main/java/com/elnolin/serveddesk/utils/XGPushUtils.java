/*
 * Registers the device with the XG push service and, once registration succeeds, binds the given
 * account so pushes can target it. The credentials are chosen by build type before registerPush is
 * called. Both registration and binding report through callbacks that only log. A failure at
 * either step is not retried, and the account is not bound if registration fails.
 */
package com.elnolin.serveddesk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.elnolin.serveddesk.BuildConfig;

public class XGPushUtils {
    public static void initXG(final Context context, final String account) {
        long accessId;
        String accessKey;
        // The build type "release" selects the first credential pair; every other build type uses
        // the second.
        if (TextUtils.equals(BuildConfig.BUILD_TYPE, "release")) {
            accessId = 0L;
            accessKey = "YOUR_XG_ACCESS_KEY_RELEASE";
        } else {
            accessId = 0L;
            accessKey = "YOUR_XG_ACCESS_KEY_DEBUG";
        }

        XGPushConfig.setAccessId(context, accessId);
        XGPushConfig.setAccessKey(context, accessKey);
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i("xg", "xg_register_Success");
                Log.i("xg", "xg_token received");
                // Binding runs only from the registration success callback, so it always follows a
                // successful registration.
                bindAccount(context, account);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.i("xg", "xg_register_Fail:" + msg);
            }
        });
    }

    /**
     * The account is passed to XGPushManager unchanged, and the outcome is only logged.
     */
    private static void bindAccount(Context context, String account) {
        //绑定帐号
        XGPushManager.bindAccount(context, account, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i("xg", "bindAccount_Success");
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.i("xg", "bindAccount_fail:" + msg);
            }
        });
    }
}
