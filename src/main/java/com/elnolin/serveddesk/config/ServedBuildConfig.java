/*
 * Gives config code the build's debug flag as a compile-time constant.
 */
package com.elnolin.serveddesk.config;

import com.elnolin.serveddesk.BuildConfig;

public class ServedBuildConfig {
    public static final boolean DEBUG = BuildConfig.DEBUG;
}
