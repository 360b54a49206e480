/*
 * Performs a blocking GET and returns the body as a UTF-8 string. Every failure becomes null, so
 * callers need only a null check.
 */
package com.ralsalor.mobile.network.httpdns.net;

import com.ralsalor.mobile.network.httpdns.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HttpURLConnection GET, kept apart from the main Network so DNS lookups never depend on it.
 */
class DefaultNetwork implements DnsNetworkRequest {

    /**
     * Applied separately to connecting and to each read, so a slow answer can take longer than
     * 5000 ms in total.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * @return the body of a 200 answer, or null on any other answer or failure
     */
    @Override
    public String request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any code other than 200, even 204, returns null before the body is read; the outer
            // finally still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Copies the body in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every exception lands here, including a malformed url or a failed cast. It is logged
            // only while HttpDnsConfig.debug is on.
            Util.log("Dns request failed for " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
