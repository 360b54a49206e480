package com.ralsalor.mobile.network.httpdns.net;

/**
 * Fetches raw DNS data for the given URL. Implementations can be plugged in through
 * NetworkRequestManager.
 */
public interface DnsNetworkRequest {

    /**
     * 使用网络请求获取域名ip数据
     *
     * @param url 请求的url地址
     * @return 数据DNS数据
     */
    String request(String url);
}
