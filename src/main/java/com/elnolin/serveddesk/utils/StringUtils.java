/*
 * String checks and the text pieces for the queue screen: the current number, queue counts and
 * seat-type labels with people ranges.
 */
package com.elnolin.serveddesk.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具及叫号界面的文字拼装
 */
public class StringUtils {

    /** 没有排队号码时返回的标记，界面显示为“—” */
    private static final String NO_QUEUE = "NO_QUEUE";

    private static final Pattern IP_PATTERN = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private StringUtils() {
    }

    /**
     * null、空串或只有空白字符
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * null或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 是否为点分十进制的IPv4地址，如192.168.1.10
     */
    public static boolean isIp(String ip) {
        return ip != null && IP_PATTERN.matcher(ip).matches();
    }

    /**
     * 当前号码；没有号码时返回NO_QUEUE标记
     */
    public static String getQueueNo(String currentQueueNo) {
        if (isBlank(currentQueueNo)) {
            // Null, empty and whitespace-only numbers all give the NO_QUEUE marker.
            return NO_QUEUE;
        }
        return currentQueueNo;
    }

    /**
     * 排队桌数
     */
    public static String getQueueCount(int seatQueueCount) {
        return String.valueOf(seatQueueCount);
    }

    /**
     * 桌型名称加人数范围，如“小桌(1-2)”
     */
    public static String getQueueDeskType(String seatName, int minCustomerNum, int maxCustomerNum, boolean isLimit) {
        // For example ("Small table", 1, 2, false) gives "Small table(1-2)", and ("Large table",
        // 10, 0, true) gives "Large table(10+)".
        return seatName + "(" + getMinMax(minCustomerNum, maxCustomerNum, isLimit) + ")";
    }

    /**
     * 人数范围。isLimit is QueueSeat.isLimit(), which is true when the seat's stored flag is 0,
     * i.e. the seat has no upper limit: only the minimum is shown, as "10+". Otherwise "1-2".
     */
    public static String getMinMax(int min, int max, boolean isLimit) {
        if (isLimit) {
            return min + "+";
        }
        return min + "-" + max;
    }
}
