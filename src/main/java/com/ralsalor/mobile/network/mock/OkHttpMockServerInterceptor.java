/*
 * OkHttp interceptor that lets a DefaultDispatcher, built from the given Converter, answer
 * requests with canned responses. When the dispatcher returns null, the request goes on down the
 * chain to the real server.
 */
package com.ralsalor.mobile.network.mock;

import com.ralsalor.mobile.network.Converter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Mock服务器拦截器，通过{@link #dispatcher}对请求进行过滤，对请求进行模拟响应。
 */
public class OkHttpMockServerInterceptor implements Interceptor {

    /**
     * 请求派发器
     */
    private Dispatcher dispatcher;

    public OkHttpMockServerInterceptor(Converter converter) {
        dispatcher = new DefaultDispatcher(converter);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // 请求派发
        Response response = dispatcher.dispatch(request);
        if (response != null) {
            return response;
        }

        // A null dispatch result means no mock matched this request.
        return chain.proceed(request);
    }
}
