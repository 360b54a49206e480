/*
 * Stand-in for Tencent XG push's XGPushConfig: keeps the app's access id and key in memory.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    private static long sAccessId;
    private static String sAccessKey;

    private XGPushConfig() {
    }

    public static void setAccessId(Context context, long accessId) {
        sAccessId = accessId;
    }

    public static void setAccessKey(Context context, String accessKey) {
        sAccessKey = accessKey;
    }

    static String getAccessKey() {
        return sAccessKey;
    }
}
