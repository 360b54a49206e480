/*
 * Immutable settings built through the nested Builder. The builder collects values, build copies
 * them into final package-private fields that this package reads, and newBuilder copies them back
 * so a changed config can be made from an existing one. Arrays and objects pass by reference in
 * both directions and are never duplicated.
 */
package com.ralsalor.mobile.network.service;

import com.ralsalor.mobile.network.Converter;
import com.ralsalor.mobile.network.RequestInterceptor;
import com.ralsalor.mobile.network.cookie.NetworkCookieJar;

/**
 * Settings {@link NetworkService} is initialised with. Build it through {@link #builder()}.
 * <p>
 * Defaults: default signing on (needs an app secret), HttpDns resolution on, in-memory cookies
 * on, debug mode and trust-all-certificates off.
 */
public class NetworkConfig {

    /**
     * DefaultSignInterceptor takes this value when enableDefaultSign is on. Nothing in this class
     * checks that it was set.
     */
    final String appSecret;
    /**
     * Set through {@link Builder#setSignAutomatic(boolean)}: adds {@link DefaultSignInterceptor}.
     */
    final boolean enableDefaultSign;
    final boolean debugMode;
    final boolean trustAllCerts;
    final Converter jsonConverter;
    /**
     * Null until it is set. Calling the varargs setter with no arguments stores an empty array
     * instead.
     */
    final RequestInterceptor[] requestInterceptors;
    final boolean enableDns;
    final String dnsKey;
    /**
     * Null unless setDnsPreloadHosts was called.
     */
    final String[] dnsPreloadHosts;
    final boolean enableCookie;
    final NetworkCookieJar cookieJar;

    /**
     * Field-by-field copy. Later changes to the builder's scalar values leave this config
     * unchanged, but both objects share the same arrays.
     */
    NetworkConfig(Builder builder) {
        this.appSecret = builder.appSecret;
        this.enableDefaultSign = builder.enableDefaultSign;
        this.debugMode = builder.debugMode;
        this.trustAllCerts = builder.trustAllCerts;
        this.jsonConverter = builder.jsonConverter;
        this.requestInterceptors = builder.requestInterceptors;
        this.enableDns = builder.enableDns;
        this.dnsKey = builder.dnsKey;
        this.dnsPreloadHosts = builder.dnsPreloadHosts;
        this.enableCookie = builder.enableCookie;
        this.cookieJar = builder.cookieJar;
    }

    /**
     * Starts from the Builder's field initializers: signing, DNS and cookies on, and everything
     * else off or null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field, so changes to the new builder do not reach this config except through
     * the shared arrays.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private String appSecret;
        /**
         * True by default, so an app secret is expected unless setSignAutomatic(false) is called.
         */
        private boolean enableDefaultSign = true;
        private boolean debugMode;
        private boolean trustAllCerts;
        private Converter jsonConverter;
        private RequestInterceptor[] requestInterceptors;
        private boolean enableDns = true;
        private String dnsKey;
        private String[] dnsPreloadHosts;
        private boolean enableCookie = true;
        private NetworkCookieJar cookieJar;

        /**
         * Package-private: outside this package, a builder comes only from builder() or
         * newBuilder().
         */
        Builder() {
        }

        Builder(NetworkConfig config) {
            this.appSecret = config.appSecret;
            this.enableDefaultSign = config.enableDefaultSign;
            this.debugMode = config.debugMode;
            this.trustAllCerts = config.trustAllCerts;
            this.jsonConverter = config.jsonConverter;
            this.requestInterceptors = config.requestInterceptors;
            this.enableDns = config.enableDns;
            this.dnsKey = config.dnsKey;
            this.dnsPreloadHosts = config.dnsPreloadHosts;
            this.enableCookie = config.enableCookie;
            this.cookieJar = config.cookieJar;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * Whether the library signs each request itself (the config's enableDefaultSign).
         */
        public Builder setSignAutomatic(boolean signAutomatic) {
            this.enableDefaultSign = signAutomatic;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder trustAllCerts(boolean trustAllCerts) {
            this.trustAllCerts = trustAllCerts;
            return this;
        }

        public Builder setJsonConverter(Converter jsonConverter) {
            this.jsonConverter = jsonConverter;
            return this;
        }

        /**
         * Run in the given order, before the default signing interceptor.
         */
        public Builder setRequestInterceptors(RequestInterceptor... requestInterceptors) {
            this.requestInterceptors = requestInterceptors;
            return this;
        }

        /**
         * Decryption key of the RalsaLor HttpDns answers.
         */
        public Builder setDnsKey(String dnsKey) {
            this.dnsKey = dnsKey;
            return this;
        }

        /**
         * setDnsPreloadHosts("a", "b") stores a two-element array, and setDnsPreloadHosts() stores
         * an empty one.
         */
        public Builder setDnsPreloadHosts(String... dnsPreloadHosts) {
            this.dnsPreloadHosts = dnsPreloadHosts;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so one builder can
         * produce several configs.
         */
        public NetworkConfig build() {
            return new NetworkConfig(this);
        }
    }
}
