/*
 * Loads one properties resource from the class path on first use and serves its values by key,
 * with named getters for the API and MQTT pairs. assertIfIllegal checks the running package name
 * against the build's application id and then checks the API pair through the same getters.
 * Whichever call comes first triggers the load, and the loaded set is cached for the life of the
 * process.
 */
package com.ralsalor.mobile.config.security;

import android.content.Context;
import android.text.TextUtils;

import com.elnolin.serveddesk.BuildConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * API and MQTT key pairs of the app, read from the class path resource
 * {@value #RESOURCE} (keys app.key, app.secret, mqtt.access, mqtt.secret; missile.key, missile.secret).
 */
public class SecurityConfig {

    private static final String RESOURCE = "/serveddesk-api.properties";

    /**
     * Null until the first get; after that it is never reloaded, even when the resource was
     * missing or failed to read.
     */
    private static Properties properties;

    /**
     * Throws IllegalStateException when the running app is not the legal one: its package name is
     * not the application id this build was made for, or the API key pair is missing.
     */
    public static void assertIfIllegal(Context context) {
        // Compares against the id compiled into BuildConfig, so an app running under any other
        // package name fails here.
        if (!BuildConfig.APPLICATION_ID.equals(context.getPackageName())) {
            throw new IllegalStateException("Illegal application: " + context.getPackageName());
        }
        // Whitespace-only values count as missing; app.key set to "  " trims to empty and throws.
        if (TextUtils.isEmpty(trim(getAppKey())) || TextUtils.isEmpty(trim(getAppSecret()))) {
            throw new IllegalStateException("The API key pair is missing from " + RESOURCE);
        }
    }

    public static String getAppKey() {
        return get("app.key");
    }

    public static String getAppSecret() {
        return get("app.secret");
    }

    public static String getMqttAccess() {
        return get("mqtt.access");
    }

    public static String getMqttSecret() {
        return get("mqtt.secret");
    }

    /**
     * The value of the key, or null when the key or the resource is missing.
     */
    public static synchronized String get(String key) {
        // The synchronized method makes the first load happen once, even when several threads ask
        // at the same time.
        if (properties == null) {
            Properties loaded = new Properties();
            InputStream in = SecurityConfig.class.getResourceAsStream(RESOURCE);
            if (in != null) {
                try {
                    // A read error is only printed; the entries loaded before it stay and are
                    // cached as the whole set.
                    loaded.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Assigned even when empty, so a missing resource is not searched again on every call.
            properties = loaded;
        }
        return properties.getProperty(key);
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
