/*
 * Turns a domain's resolved IPs into request URLs with the host replaced by each IP, keeping the
 * original host for the Host header.
 */
package com.ralsalor.mobile.network.httpdns;

import com.ralsalor.mobile.network.httpdns.model.DomainInfo;
import com.ralsalor.mobile.network.httpdns.model.IpInfo;

/**
 * 包装DomainInfo 模型，对外使用
 */
public class HttpDnsInfo {
    public String url = null;  //用于转化为url
    public String host = "";   //用于设置url 的hostheader

    HttpDnsInfo(String url, String host) {
        this.url = url;
        this.host = host;
    }

    //构建HttpDnsInfo
    static HttpDnsInfo create(String originUrl, String host, String ip) {
        //只替换第一处 host
        String url = originUrl == null ? null : originUrl.replaceFirst(host, ip);
        return new HttpDnsInfo(url, host);
    }

    /*
      @originUrl 需要请求的url 根据dns解析出来的ip信息，将url组合成ipurl
     */
    static HttpDnsInfo[] create(String originUrl, String host, DomainInfo ipInfo) {
        if (ipInfo == null) {
            return null;
        }
        // One result per IpInfo in the same order; a null or empty array gives null rather than an
        // empty array.
        IpInfo[] infos = ipInfo.getIpInfos();
        if (infos == null || infos.length == 0) {
            return null;
        }
        HttpDnsInfo[] urls = new HttpDnsInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            String url = originUrl == null ? null : originUrl.replaceFirst(host, infos[i].getIp());
            urls[i] = new HttpDnsInfo(url, host);
        }
        return urls;
    }
}
