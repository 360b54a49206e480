/*
 * Stand-in for the maker's SDK (com.ralsalor.sdk), which is not available: a small working
 * replacement written from its callers. The stand-in cloud server checks signs with this class.
 */
package com.ralsalor.sdk.sign;

import com.ralsalor.sdk.util.MD5Util;

import java.util.Map;
import java.util.TreeMap;

public class SignGenerator {

    /**
     * Request sign: upper-case hex MD5 of secret + name1 + value1 + name2 + value2 + ... + secret,
     * names in ascending order, leaving out "sign" and parameters whose value is null.
     */
    public static String client(String secret, Map<String, String> params) {
        StringBuilder text = new StringBuilder(secret == null ? "" : secret);
        if (params != null) {
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                if (!"sign".equals(entry.getKey()) && entry.getValue() != null) {
                    text.append(entry.getKey()).append(entry.getValue());
                }
            }
        }
        text.append(secret == null ? "" : secret);
        return MD5Util.encode(text.toString()).toUpperCase();
    }
}
