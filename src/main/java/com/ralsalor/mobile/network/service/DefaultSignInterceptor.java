/*
 * Stateless apart from the secret: each call to intercept builds a fresh map, signs it and returns
 * what the builder produces, so one instance can serve many requests.
 */
package com.ralsalor.mobile.network.service;

import com.ralsalor.mobile.network.RequestInterceptor;
import com.ralsalor.mobile.network.RequestModel;
import com.ralsalor.sdk.sign.SignGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the parameter "sign", computed with the app secret over the URL parameters and the request
 * parameters (the request's own value wins on equal names).
 */
public class DefaultSignInterceptor implements RequestInterceptor {

    private final String appSecret;

    public DefaultSignInterceptor(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public RequestModel intercept(RequestModel request) {
        // A new HashMap, so the request's own map is never written to. putAll then overrides
        // duplicates: url a=1 with parameter a=2 is signed with a=2.
        Map<String, String> params = new HashMap<>(request.getUrlParameters());
        params.putAll(request.getParameters());
        return request.newBuilder()
                .addParameter("sign", SignGenerator.client(appSecret, params))
                .build();
    }
}
