/*
 * Chooses the runtime once and caches it: the first get probes for an Android class, and later
 * calls return the same instance. Network uses it to run callbacks on the platform's executor and
 * to write debug lines.
 */
package com.ralsalor.mobile.network;

import java.util.concurrent.Executor;

/**
 * Runtime the library runs on: Android (callbacks on the main thread, logcat) or plain Java.
 */
abstract class Platform {

    private static Platform platform;

    /**
     * Picks {@link PlatformAndroid} when android.os.Build is on the class path, otherwise
     * {@link PlatformJava}. Created on first use.
     */
    static synchronized Platform get() {
        if (platform == null) {
            try {
                // Only the class's presence matters; the loaded class itself is not used.
                Class.forName("android.os.Build");
                platform = new PlatformAndroid();
            } catch (ClassNotFoundException e) {
                platform = new PlatformJava();
            }
        }
        return platform;
    }

    abstract Executor getCallbackExecutor();

    abstract void log(String message);
}
