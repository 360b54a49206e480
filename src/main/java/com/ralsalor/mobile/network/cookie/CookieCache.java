/*
 * Declares a store for OkHttp cookies: add per URL, look up per URL under a CookiePolicy, list,
 * remove, clear.
 */
package com.ralsalor.mobile.network.cookie;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieCache {

    void add(HttpUrl httpUrl, List<Cookie> cookies);
    List<Cookie> get(HttpUrl url, CookiePolicy policy);
    List<Cookie> getAll();
    void clear();
    void remove(Collection<Cookie> cookies);

}
