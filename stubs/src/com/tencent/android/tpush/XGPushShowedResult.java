/*
 * Stand-in for Tencent XG push's XGPushShowedResult: a notification was shown. The stand-in
 * shows no notifications, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {

    XGPushShowedResult() {
    }
}
