/*
 * Stand-in for Tencent XG push's XGPushRegisterResult: the token issued on registration
 * (the stand-in reports no registration result, so makes none).
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private String token;

    public String getToken() {
        return token;
    }
}
