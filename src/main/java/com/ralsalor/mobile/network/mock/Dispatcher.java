package com.ralsalor.mobile.network.mock;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Returning null lets the request continue to the real server.
 */
public interface Dispatcher {

    /**
     * 派发请求
     *
     * @param request 请求参数
     * @return 模拟响应结果
     * Return 'null' to call server.
     */
    Response dispatch(Request request) throws IOException;
}
