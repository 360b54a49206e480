package com.ralsalor.mobile.network.cookie;

import okhttp3.CookieJar;

/**
 * Provides policy and persistence for HTTP cookies.
 *
 */
public interface NetworkCookieJar extends CookieJar {
    /**
     * Called to drop every cookie the jar holds in its cache.
     */
    void clearCoolieFromCache();
}
