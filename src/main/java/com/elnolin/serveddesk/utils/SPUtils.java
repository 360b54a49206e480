/*
 * Stores and reads preferences in one private file, always as strings.
 */
package com.elnolin.serveddesk.utils;

import android.content.Context;

/**
 * SharedPreferences读写（语言设置等），值以字符串保存
 */
public class SPUtils {

    /** 保存在手机里面的文件名 */
    private static final String FILE_NAME = "share_data";

    private SPUtils() {
    }

    public static void put(Context context, String key, Object object) {
        // Written synchronously: the language switch kills the process right after saving.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, String.valueOf(object)).commit();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString(key, defaultObject == null ? null : String.valueOf(defaultObject));
    }
}
