/*
 * Stand-in for Tencent XG push's XGPushClickedResult: a notification was clicked. The stand-in
 * shows no notifications, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    XGPushClickedResult() {
    }
}
