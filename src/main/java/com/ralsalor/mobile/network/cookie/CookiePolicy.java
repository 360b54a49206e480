package com.ralsalor.mobile.network.cookie;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * A cookie policy to determine which cookie should be accepted.
 *
 */
public abstract class CookiePolicy {

    /**
     * Determine whether the cookie  is accept.
     * @param cookie  the {@link Cookie} to be tested
     * @param url     the {@link HttpUrl} from which the cookie was received
     */
    protected abstract boolean matches(Cookie cookie, HttpUrl url);

}
