/*
 * Static helpers read and write the app's values in one private SharedPreferences file, each
 * taking the object returned by getSp. The four login values are written and cleared together, but
 * isLogin checks only the entity id and session id. Writes use apply, so later reads see the new
 * value at once while the disk write finishes in the background. initLoginTime stores a timestamp
 * that isFilterPushMsg compares with the current time. logout clears that timestamp along with the
 * login values, and keeps the device id and banner URLs.
 */
package com.elnolin.serveddesk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralsalor.mobile.util.JavaTypeToken;
import com.ralsalor.mobile.util.JsonMapper;

import java.io.IOException;
import java.util.List;

/**
 * SharedPreferences helper. All values live in the file "served_desk", which config.Platform
 * shares. Login values: entity id, session id, member id ("member_id") and shop name.
 */
public class ShareHelper {
    public static final String PREFS_NAME = "served_desk";

    private static final String KEY_ENTITY_ID = "entity_id";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_SHOP_NAME = "shop_name";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_BANNER_URLS = "banner_urls";
    private static final String KEY_LOGIN_TIME = "login_time";
    /** Push messages arriving this soon after initLoginTime are filtered. */
    private static final long FILTER_PUSH_MSG_MILLIS = 10 * 1000;

    private ShareHelper() {
    }

    /**
     * Platform and AppSetting also open the file through this method, so every stored key shares
     * one file name and mode.
     */
    public static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null or empty entityId or sessionId leaves isLogin false even though the other values are
     * stored.
     */
    public static void setLoginStatus(SharedPreferences sp, String entityId, String sessionId,
                                      String memberId, String shopName) {
        sp.edit()
                .putString(KEY_ENTITY_ID, entityId)
                .putString(KEY_SESSION_ID, sessionId)
                .putString(KEY_MEMBER_ID, memberId)
                .putString(KEY_SHOP_NAME, shopName)
                .apply();
    }

    /**
     * Member id and shop name are not checked, so a stored entity id and session id alone count as
     * logged in.
     */
    public static boolean isLogin(SharedPreferences sp) {
        return !TextUtils.isEmpty(getEntityId(sp)) && !TextUtils.isEmpty(getSessionId(sp));
    }

    /**
     * Only the login values and the login time are removed; device id, banner URLs, view type and
     * settings keys stay.
     */
    public static void logout(SharedPreferences sp) {
        sp.edit()
                .remove(KEY_ENTITY_ID)
                .remove(KEY_SESSION_ID)
                .remove(KEY_MEMBER_ID)
                .remove(KEY_SHOP_NAME)
                .remove(KEY_LOGIN_TIME)
                .apply();
    }

    public static String getEntityId(SharedPreferences sp) {
        return sp.getString(KEY_ENTITY_ID, null);
    }

    /**
     * Removing the entity id alone is enough to make isLogin false while the session id stays
     * stored.
     */
    public static void removeEntityId(SharedPreferences sp) {
        sp.edit().remove(KEY_ENTITY_ID).apply();
    }

    public static String getSessionId(SharedPreferences sp) {
        return sp.getString(KEY_SESSION_ID, null);
    }

    public static String getDeviceId(SharedPreferences sp) {
        return sp.getString(KEY_DEVICE_ID, null);
    }

    public static void setDeviceId(SharedPreferences sp, String deviceId) {
        sp.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * A missing key reads as 0, which Platform treats as a screen mode that is not chosen yet.
     */
    public static int getIntValue(SharedPreferences sp, String key) {
        return sp.getInt(key, 0);
    }

    public static void setIntValue(SharedPreferences sp, String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public static String getStringValue(SharedPreferences sp, String key) {
        return sp.getString(key, null);
    }

    public static void setStringValue(SharedPreferences sp, String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public static void clearValue(SharedPreferences sp, String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * Stored banner image URLs, or null when none are stored.
     */
    public static List<String> getBannerUrls(SharedPreferences sp) {
        try {
            return JsonMapper.fromJson(sp.getString(KEY_BANNER_URLS, null),
                    new JavaTypeToken<List<String>>() {
                    });
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * If serialization throws, the exception is only printed and the previously stored URLs stay
     * in place.
     */
    public static void setBannerUrl(SharedPreferences sp, List<String> urls) {
        try {
            sp.edit().putString(KEY_BANNER_URLS, JsonMapper.toJsonString(urls)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearBannerUrls(SharedPreferences sp) {
        clearValue(sp, KEY_BANNER_URLS);
    }

    /**
     * Records now as the login time of the caller screen.
     */
    public static void initLoginTime(SharedPreferences sp) {
        sp.edit().putLong(KEY_LOGIN_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * True within FILTER_PUSH_MSG_MILLIS after initLoginTime, so that push messages queued before
     * the login are not announced.
     */
    public static boolean isFilterPushMsg(SharedPreferences sp) {
        // Example: with the login recorded at 50000 ms, a check at 54000 gives 4000 < 10000, so
        // true. At 60000 the difference is 10000, which is not below the limit, so false. A
        // missing or cleared login time reads as 0 and gives false.
        long loginTime = sp.getLong(KEY_LOGIN_TIME, 0);
        return loginTime > 0 && System.currentTimeMillis() - loginTime < FILTER_PUSH_MSG_MILLIS;
    }
}
