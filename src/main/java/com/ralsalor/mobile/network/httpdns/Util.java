/*
 * Static helpers for the DNS code: logging gated by HttpDnsConfig.debug, host extraction from a
 * url, and a check for IPv4 text.
 */
package com.ralsalor.mobile.network.httpdns;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class Util {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * Logs under the HttpDns tag while {@link HttpDnsConfig#debug} is on.
     */
    public static void log(String message) {
        if (HttpDnsConfig.debug) {
            Log.d(HttpDnsConfig.TAG, message);
        }
    }

    /**
     * Host of an absolute url, or null when the url cannot be parsed.
     */
    public static String getHost(String url) {
        // A url without a scheme, such as a bare host name, throws MalformedURLException and
        // therefore gives null.
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Whether the text, without surrounding white space, is a dotted IPv4 address. Null gives false.
     */
    public static boolean isIPV4(String ip) {
        // Each octet must be 0 to 255 with no leading zero, so 01 and 256 both fail. matches needs
        // the whole trimmed text.
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }
}
