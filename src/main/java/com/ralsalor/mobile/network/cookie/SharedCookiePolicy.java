/*
 * Accepts a cookie only when the request host is one of a configured set of shared hosts and the
 * cookie's domain is a suffix of some shared host. The constructor reduces each entry to a bare
 * host, and matches checks host membership before the domain suffix.
 */
package com.ralsalor.mobile.network.cookie;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * <p>Hold your sessions longer policy, which accept only matching cookies.
 *
 */
public class SharedCookiePolicy extends CookiePolicy {

    private Set<String> sharedHosts;

    /**
     * @param sharedHosts The hosts share one cookie session.
     */
    public SharedCookiePolicy(String... sharedHosts) {
        // With null varargs the set stays null and matches rejects every cookie.
        if (sharedHosts != null) {
            this.sharedHosts = new HashSet<>();

            for (String host : sharedHosts) {
                HttpUrl httpUrl = HttpUrl.parse(host);
                if (httpUrl != null) {
                    this.sharedHosts.add(httpUrl.host());
                } else {
                    this.sharedHosts.add(host);
                }
            }
        }
    }

    @Override
    protected boolean matches(Cookie cookie, HttpUrl url) {
        if (sharedHosts == null) {
            return false;
        }

        String host = url.host();
        if (!sharedHosts.contains(host)) {
            return false;
        }

        String domain = cookie.domain();
        boolean contains = false;
        for (String h : sharedHosts) {
            if (h.endsWith(domain)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

}
