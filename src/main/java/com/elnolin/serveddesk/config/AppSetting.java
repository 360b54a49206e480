/*
 * Stores four groups of display and shop settings as JSON strings under separate keys of the
 * shared preferences file, one nested holder class per group. Each holder's add serializes through
 * the private write method. Each getter parses through the private read method and substitutes a
 * fresh default when nothing usable comes back. Every getter parses the stored text again, so
 * changes made to a returned object persist only after the caller passes it back to add.
 */
package com.elnolin.serveddesk.config;

import android.content.Context;

import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.model.MemberMarketingActivityVO;
import com.elnolin.serveddesk.model.setting.BroadcastPlayRuleVo;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.model.setting.ShopSetting;
import com.ralsalor.mobile.util.JavaTypeToken;
import com.ralsalor.mobile.util.JsonMapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings kept as JSON in the shared preferences. The getters never return null: a missing or
 * unreadable value gives a default object (or an empty list).
 */
public class AppSetting {
    private static final String KEY_CALL_VIEW_TEMPLATE = "setting_call_view_template";
    private static final String KEY_BROADCAST_RULE = "setting_broadcast_rule";
    private static final String KEY_MEMBER_MARKETING = "setting_member_marketing";
    private static final String KEY_SHOP = "setting_shop";

    private AppSetting() {
    }

    /**
     * An IOException is printed and mapped to null, which each holder getter replaces with its
     * default object or an empty list.
     */
    private static <T> T read(Context context, String key, Type type) {
        try {
            return JsonMapper.fromJson(ShareHelper.getStringValue(ShareHelper.getSp(context), key), type);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passing null removes the key instead of storing a JSON null, so the next read returns the
     * default. A serialization failure leaves the old stored text in place.
     */
    private static void write(Context context, String key, Object value) {
        if (value == null) {
            ShareHelper.clearValue(ShareHelper.getSp(context), key);
            return;
        }
        try {
            ShareHelper.setStringValue(ShareHelper.getSp(context), key, JsonMapper.toJsonString(value));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 叫号界面模板 */
    public static class CallViewTemplate {
        /**
         * The default object is built fresh on each call and never written back, so storage stays
         * empty until add is called.
         */
        public static CallViewTemplateSetting getCallViewTemplateSetting(Context context) {
            CallViewTemplateSetting setting = read(context, KEY_CALL_VIEW_TEMPLATE, CallViewTemplateSetting.class);
            return setting != null ? setting : new CallViewTemplateSetting();
        }

        public static void add(Context context, CallViewTemplateSetting setting) {
            write(context, KEY_CALL_VIEW_TEMPLATE, setting);
        }
    }

    /** 广播播放规则 */
    public static class BroadcastRuleSetting {
        public static BroadcastPlayRuleVo getBroadcastRuleSetting(Context context) {
            BroadcastPlayRuleVo rule = read(context, KEY_BROADCAST_RULE, BroadcastPlayRuleVo.class);
            if (rule == null) {
                rule = new BroadcastPlayRuleVo();
            }
            // Stored JSON may carry an explicit null for selectedPositions, which the setter
            // accepts. Replacing it here keeps callers from iterating a null list.
            if (rule.getSelectedPositions() == null) {
                rule.setSelectedPositions(new ArrayList<Integer>());
            }
            return rule;
        }

        public static void add(Context context, BroadcastPlayRuleVo rule) {
            write(context, KEY_BROADCAST_RULE, rule);
        }
    }

    /** 会员营销活动 */
    public static class MemberMarketing {
        /** A null list clears the stored activities. */
        public static void add(Context context, List<MemberMarketingActivityVO> activities) {
            write(context, KEY_MEMBER_MARKETING, activities);
        }

        /** Picture URLs of the stored activities, empty when there are none. */
        public static List<String> getPicUrl(Context context) {
            // The anonymous JavaTypeToken subclass keeps the element type
            // List<MemberMarketingActivityVO>, which a plain List.class could not carry.
            List<MemberMarketingActivityVO> activities = read(context, KEY_MEMBER_MARKETING,
                    new JavaTypeToken<List<MemberMarketingActivityVO>>() {
                    }.getType());
            List<String> urls = new ArrayList<>();
            // Null activities and activities without a picture are skipped. For three stored items
            // where the second has a null picUrl, the result holds two URLs in stored order.
            if (activities != null) {
                for (MemberMarketingActivityVO activity : activities) {
                    if (activity != null && activity.getPicUrl() != null) {
                        urls.add(activity.getPicUrl());
                    }
                }
            }
            return urls;
        }
    }

    /** 门店信息 */
    public static class Shop {
        public static ShopSetting getShopSetting(Context context) {
            ShopSetting setting = read(context, KEY_SHOP, ShopSetting.class);
            return setting != null ? setting : new ShopSetting();
        }

        public static void add(Context context, ShopSetting setting) {
            write(context, KEY_SHOP, setting);
        }
    }
}
