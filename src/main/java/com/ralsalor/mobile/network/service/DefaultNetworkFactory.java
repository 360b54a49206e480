/*
 * Builds a single Network in the constructor from the given options and returns that same instance
 * for every URL. The shorter constructors delegate with a null DNS, a null cookie jar and
 * trustAllCerts false.
 */
package com.ralsalor.mobile.network.service;

import com.ralsalor.mobile.network.Converter;
import com.ralsalor.mobile.network.Dns;
import com.ralsalor.mobile.network.Network;
import com.ralsalor.mobile.network.RequestInterceptor;
import com.ralsalor.mobile.network.cookie.NetworkCookieJar;

/**
 * 默认的网络工厂的实现
 * 创建一个network对象，全局使用这一个对象
 * <p>
 */

public class DefaultNetworkFactory implements NetworkFactory {
    private Network network;

    public DefaultNetworkFactory(boolean debugMode, Converter converter, RequestInterceptor... interceptors) {
        this(debugMode, converter, null, interceptors);
    }

    public DefaultNetworkFactory(boolean debugMode, Converter converter, Dns dns, RequestInterceptor... interceptors) {
        this(debugMode, converter, dns, null, false, interceptors);
    }

    public DefaultNetworkFactory(boolean debugMode, Converter converter, Dns dns, NetworkCookieJar cookieJar, boolean trustAllCerts, RequestInterceptor... interceptors) {
        final Network.Builder builder = new Network.Builder();
        // Interceptors are added in array order; a null or empty varargs array adds none.
        if (interceptors != null && interceptors.length > 0) {
            for (RequestInterceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        // A null converter, DNS or cookie jar is simply not set on the builder.
        if (converter != null) {
            builder.converter(converter);
        }
        if (dns != null) {
            builder.dns(dns);
        }
        if (cookieJar != null) {
            builder.setCookieJar(cookieJar);
        }
        builder.trustAllCerts(trustAllCerts);
        builder.debugMode(debugMode);
        network = builder.build();
    }

    @Override
    public Network getNetwork(String url) {
        return network;
    }
}
