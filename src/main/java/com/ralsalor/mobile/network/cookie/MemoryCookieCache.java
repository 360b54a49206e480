/*
 * Keeps cookies in one LinkedHashMap keyed by name, domain and path, and every method locks on the
 * cache. add overwrites by key, get filters by expiry and url and prunes as it goes, and remove
 * uses the same key. Results come back in first-insertion order.
 */
package com.ralsalor.mobile.network.cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie cache held in memory for the life of the process. A cookie replaces an earlier one with
 * the same name, domain and path; expired cookies are dropped when read.
 */
public class MemoryCookieCache implements CookieCache {

    /**
     * A replaced key keeps its original position, because a put on an existing key does not
     * reorder a LinkedHashMap.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    @Override
    public synchronized void add(HttpUrl httpUrl, List<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(key(cookie), cookie);
        }
    }

    /**
     * Cookies that match the url by the cookie rules, plus those the policy accepts for it.
     */
    @Override
    public synchronized List<Cookie> get(HttpUrl url, CookiePolicy policy) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        Iterator<Cookie> iterator = cookies.values().iterator();
        while (iterator.hasNext()) {
            Cookie cookie = iterator.next();
            // The test is strictly earlier than now, so a cookie that expires at this very
            // millisecond is still returned. Removal goes through the iterator because that is the
            // only way to drop entries during the loop.
            if (cookie.expiresAt() < now) {
                iterator.remove();
            } else if (cookie.matches(url) || (policy != null && policy.matches(cookie, url))) {
                // The policy is asked only about cookies the url does not already match by
                // okhttp's cookie rules. A null policy adds nothing.
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Cookie> getAll() {
        return new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
    }

    @Override
    public synchronized void remove(Collection<Cookie> removed) {
        for (Cookie cookie : removed) {
            cookies.remove(key(cookie));
        }
    }

    private static String key(Cookie cookie) {
        // A cookie named sid with path / gives sid|<domain>|/. Two cookies that differ only in
        // value therefore share a key.
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }
}
