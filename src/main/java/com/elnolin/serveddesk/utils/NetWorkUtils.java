/*
 * Answers whether any network is connected, and works out the broadcast address of the current
 * Wi-Fi subnet from the DHCP lease.
 */
package com.elnolin.serveddesk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 网络状态及局域网广播地址
 */
public class NetWorkUtils {

    private NetWorkUtils() {
    }

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetworkActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, and that counts as not
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * 当前Wi-Fi网段的广播地址：(ip & netmask) | ~netmask，取自DHCP信息；无Wi-Fi信息时返回null
     */
    public static String getBroadcastIp() {
        // Uses ContextUtils, so its init must have run first.
        WifiManager wifiManager = (WifiManager) ContextUtils.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return null;
        }
        int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
        // DhcpInfo holds the address with its first octet in the lowest byte.
        return (broadcast & 0xFF) + "." + ((broadcast >> 8) & 0xFF) + "."
                + ((broadcast >> 16) & 0xFF) + "." + ((broadcast >> 24) & 0xFF);
    }
}
