/*
 * App-wide constants: the build channel name, the drawable backgrounds for barrage items, and
 * lookups of the push connection key pair from the security configuration.
 */
package com.elnolin.serveddesk.config;

import com.elnolin.serveddesk.R;
import com.ralsalor.mobile.config.security.SecurityConfig;

public class CommonConstants {
    /** Channel of this build; the vendor logo shows on the ralsalor channel. */
    public static final String CHANNEL_RALSALOR = "ralsalor";

    /** Backgrounds (drawable resources) picked at random for barrage items. */
    public static final int[] DANMU_BG_COLORS = {
            R.drawable.danmu_bg_1,
            R.drawable.danmu_bg_2,
            R.drawable.danmu_bg_3,
            R.drawable.danmu_bg_4
    };

    private CommonConstants() {
    }

    /** Key pair of the push long connection, from serveddesk-api.properties (missile.key, missile.secret). */
    public static String getMissileAppKey() {
        return SecurityConfig.get("missile.key");
    }

    /**
     * Each call reads SecurityConfig again; this class caches neither the key nor the secret.
     */
    public static String getMissileAppSecret() {
        return SecurityConfig.get("missile.secret");
    }
}
