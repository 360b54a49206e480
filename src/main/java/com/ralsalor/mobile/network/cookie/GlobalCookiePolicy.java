package com.ralsalor.mobile.network.cookie;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Default global cookie policy, which always accepts any cookies.
 *
 */
public class GlobalCookiePolicy extends CookiePolicy {

    @Override
    protected boolean matches(Cookie cookie, HttpUrl url) {
        // Every cookie matches, whatever its domain or the url it came from.
        return true;
    }

}
