/*
 * Stand-in for Tencent XG push's XGPushRegisterResult: the token issued on registration.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String token;

    XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
