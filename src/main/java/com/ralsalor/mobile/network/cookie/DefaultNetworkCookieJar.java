/*
 * Thin adapter from the jar calls to a CookieCache. Saving hands the whole list to the cache,
 * loading queries it with the one fixed DefaultCookiePolicy, and clearing empties it. All state
 * lives in the cache, so jars built on one cache share their cookies.
 */
package com.ralsalor.mobile.network.cookie;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie jar over a {@link CookieCache}: stores every cookie a response sets and sends back the
 * ones that match the request url. {@link DefaultCookiePolicy} shares no cookie beyond that.
 */
public class DefaultNetworkCookieJar implements NetworkCookieJar {

    private final CookieCache cookieCache;
    private final CookiePolicy cookiePolicy = new DefaultCookiePolicy();

    public DefaultNetworkCookieJar(CookieCache cookieCache) {
        this.cookieCache = cookieCache;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieCache.add(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieCache.get(url, cookiePolicy);
    }

    @Override
    public void clearCoolieFromCache() {
        cookieCache.clear();
    }
}
