/*
 * Hook that Network applies to every request before building the OkHttp call; the returned model
 * is what gets sent.
 */
package com.ralsalor.mobile.network;

/**
 * Rewrites a request before it is sent. Interceptors run in the order they were added, each
 * receiving the model the previous one returned.
 */
public interface RequestInterceptor {

    RequestModel intercept(RequestModel request);
}
