/*
 * Names of the fixed request parameters and some of their fixed values, shared as string
 * constants.
 */
package com.elnolin.serveddesk.network;

public class ApiConstants {

    /** url固定参数*/
    public static final String SIGN = "sign";
    /**
     * Two spellings of the app key parameter name are kept side by side, each for the request that
     * expects it.
     */
    public static final String APPKEY = "appKey";
    public static final String APP_KEY="app_key";
    public static final String FORMAT = "format";
    public static final String FORMAT_VALUE = "json";
    public static final String KEY_VALUE = "YOUR_APP_KEY";
    public static final String SECRET_VALUE = "YOUR_APP_SECRET";

    /**
     * The s_ constants are parameter names; the _VALUE constants are values sent with them.
     */
    public static final String S_SC = "s_sc";//店铺码
    public static final String S_UID = "s_uid";//用户id
    public static final String S_DID = "s_did";//用户设备id
    public static final String S_EID = "s_eid";//企业id
    public static final String S_OS = "s_os";//操作系统
    public static final String S_OS_VALUE= "android";//操作系统
    public static final String S_OSV = "s_osv";//操作系统版本
    public static final String S_APV = "s_apv";//版本号
    public static final String S_BR = "s_br";//设备型号
    public static final String S_NET = "s_net";//网络类型
    /**
     * Values for the S_NET parameter: 1 for a wired line, 2 for WiFi, 3 for a 3G connection.
     */
    public static final String S_NET_VALUE_LINE = "1";
    public static final String S_NET_VALUE_WIFI = "2";
    public static final String S_NET_VALUE_3G= "3";

}
