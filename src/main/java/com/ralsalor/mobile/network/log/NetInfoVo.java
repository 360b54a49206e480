/*
 * Log entry with public data fields and a package-private next link, so only the log package can
 * chain entries into a list.
 */
package com.ralsalor.mobile.network.log;

import okhttp3.Headers;

/**
 * One recorded request and its answer, linked to the next entry in {@link NetInAppLogUtils}.
 */
public class NetInfoVo {
    public String requestId;
    public String fullUrl;
    public Headers headers;
    public String method;
    public String requestBodyDetail;
    public String responseDetail;
    NetInfoVo next;

    NetInfoVo(String requestId) {
        this.requestId = requestId;
    }
}
