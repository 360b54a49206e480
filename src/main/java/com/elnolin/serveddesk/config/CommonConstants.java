package com.elnolin.serveddesk.config;

import com.elnolin.serveddesk.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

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

    private static final String API_PROPERTIES = "/serveddesk-api.properties";
    private static Properties sApiProperties;

    private CommonConstants() {
    }

    /** Key pair of the push long connection, from serveddesk-api.properties. */
    public static String getMissileAppKey() {
        return getApiProperty("missile.key");
    }

    public static String getMissileAppSecret() {
        return getApiProperty("missile.secret");
    }

    private static synchronized String getApiProperty(String key) {
        if (sApiProperties == null) {
            Properties properties = new Properties();
            InputStream in = CommonConstants.class.getResourceAsStream(API_PROPERTIES);
            if (in != null) {
                try {
                    properties.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            sApiProperties = properties;
        }
        return sApiProperties.getProperty(key);
    }
}
