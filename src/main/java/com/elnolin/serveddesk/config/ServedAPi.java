/*
 * Supplies server addresses from BuildConfig fields fixed at build time, and fills API path
 * formats with a root.
 */
package com.elnolin.serveddesk.config;

import com.elnolin.serveddesk.BuildConfig;

/**
 * Server addresses. API paths are formats like "%s/calling/v1/get_login_qrcode".
 */
public class ServedAPi {
    private ServedAPi() {
    }

    public static String getApiRoot() {
        return BuildConfig.API_ROOT;
    }

    /**
     * The root replaces %s: root "api" with format "%s/calling/v1/get_login_qrcode" gives
     * "api/calling/v1/get_login_qrcode".
     */
    public static String getUrl(String root, String format) {
        return String.format(format, root);
    }

    /** Host of the push long-connection server. */
    public static String getMissleApi() {
        return BuildConfig.MISSILE_HOST;
    }

    public static int getMisslePort() {
        return BuildConfig.MISSILE_PORT;
    }
}
