package com.ralsalor.mobile.network.cookie;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The default cookie policy, which accepts no cookies.
 *
 */
public class DefaultCookiePolicy extends CookiePolicy {

    @Override
    protected boolean matches(Cookie cookie, HttpUrl url) {
        // Every cookie fails the match, whatever its domain or the url it came from.
        return false;
    }
}
