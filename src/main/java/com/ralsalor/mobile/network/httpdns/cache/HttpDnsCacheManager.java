/*
 * Keeps resolved DNS answers in memory, keyed by host, and judges when they expire. add turns a
 * resolver result into an entry whose ttl is the smallest ip ttl, at most 300 seconds, and stores
 * it only if it has ips. get serves an entry until its ttl plus a grace period has passed.
 * getExpiredHosts uses a shorter threshold, so a periodic checker can refresh hosts before get
 * stops serving them.
 */
package com.ralsalor.mobile.network.httpdns.cache;

import com.ralsalor.mobile.network.httpdns.HttpDnsConfig;
import com.ralsalor.mobile.network.httpdns.data.HttpDnsResult;
import com.ralsalor.mobile.network.httpdns.model.DomainInfo;
import com.ralsalor.mobile.network.httpdns.model.IpInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsCacheManager {
    private final int INIT_CACHE_SIZE = 16;
    private final int MAX_CACHE_SIZE = 32;
    private final int OVERDUE_ALLOW_RANGE;

    private final ConcurrentHashMap<String, DomainInfo> cacheDatas;

    public HttpDnsCacheManager(HttpDnsConfig config){
        cacheDatas = new ConcurrentHashMap<>(INIT_CACHE_SIZE, (float)MAX_CACHE_SIZE);
        // Grace seconds added to every ttl by get; a configured value of zero or less falls back
        // to 20.
        OVERDUE_ALLOW_RANGE = config.overdueAllowRange > 0 ? config.overdueAllowRange : 20;
    }


    public DomainInfo add(HttpDnsResult result){
        if (result == null) return null;
        DomainInfo domainInfo = new DomainInfo();
        domainInfo.setHost(result.getHost());
        domainInfo.setTime(System.currentTimeMillis());

        if (result.getIps() != null){
            HttpDnsResult.IP[] ips = result.getIps();
            int size = ips.length;

            // The domain ttl is the minimum of 300 and every ip ttl: ttls 600 and 120 give 120,
            // and a lone 600 gives 300.
            int minTtl = 5*60; //default

            IpInfo[] ipInfos = new IpInfo[size];
            for (int i = 0; i < size; i++) {
                HttpDnsResult.IP dip = result.getIps()[i];
                IpInfo ipinfo = new IpInfo();
                ipinfo.setDomainId(domainInfo.getId());
                ipinfo.setIp(dip.ip);
                ipinfo.setTtl(dip.ttl);
                minTtl = Math.min(minTtl, dip.ttl);

                // Only text with four dot-separated parts gets a byte form, so IPv6 text leaves it
                // unset; a non-numeric part makes parseInt throw out of add.
                String[] ipParts = dip.ip.split("\\.");
                if (ipParts.length == 4){
                    ipinfo.setIpAddress(new byte[]{(byte)Integer.parseInt(ipParts[0]),
                            (byte)Integer.parseInt(ipParts[1]), (byte)Integer.parseInt(ipParts[2]),
                            (byte)Integer.parseInt(ipParts[3])});
                }

                ipInfos[i] = ipinfo;
            }

            domainInfo.setTtl(minTtl);
            domainInfo.setIpInfos(ipInfos);
        }

        if(domainInfo.getIpInfos() != null && domainInfo.getIpInfos().length > 0) {
            addMemoryCache(result.getHost(), domainInfo);
        }
        // The entry is returned even when it has no ips and so was not cached.
        return domainInfo;
    }

    /** get IP according to the host
     *
     * @param sessionId session id, now it is not used
     * @param host domain host
     * @return IP info on the domain info
     */
    public DomainInfo get(String host, String sessionId){
        DomainInfo domainInfo = cacheDatas.get(host); //get it from memory

        // With ttl 120 and grace 20, an entry is served until more than 140 seconds after add; an
        // expired entry stays in the map.
        if(domainInfo != null && isExpired(domainInfo, OVERDUE_ALLOW_RANGE)){
            domainInfo = null;  //过期了，返回为空
        }

        return domainInfo;
    }


    /**
     * 从缓存中，根据最大过期时间定位出过期的HOST列表
     *
     * @return 过期的 HOST
     */
    public List<String> getExpiredHosts(int maxCheckInterval) {
        List<String> list = new ArrayList<>();
        Iterator<Map.Entry<String, DomainInfo>> iterator = cacheDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DomainInfo> entry = iterator.next();
            DomainInfo domainInfo = entry.getValue();
            // The threshold is ttl + grace - 5 - interval: with ttl 120, grace 20 and interval 10,
            // a host is listed after 125 seconds, before get drops it at 140.
            if (isExpired(domainInfo, OVERDUE_ALLOW_RANGE - 5 - maxCheckInterval)) {
                list.add(domainInfo.getHost());
            }
        }
        return list;
    }

    /**
     * 获取有所有HOST，不管过期与否
     */
    public List<String> getAllHosts() {
        List<String> list = new ArrayList<>();
        Iterator<Map.Entry<String, DomainInfo>> iterator = cacheDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DomainInfo> entry = iterator.next();
            DomainInfo domainInfo = entry.getValue();
            list.add(domainInfo.getHost());
        }
        return list;
    }


    public void addMemoryCache(String host, DomainInfo domainInfo){
        // Empty entries are never stored, so every cached entry has at least one ip.
        if(domainInfo == null || domainInfo.getIpInfos() == null || domainInfo.getIpInfos().length == 0){
            return;
        }

        if(cacheDatas.containsKey(host)){
            cacheDatas.remove(host);
        }

        cacheDatas.put(host, domainInfo);
    }

    private boolean isExpired(DomainInfo domainInfo, int zoomTime) {
        int expiredSecs = domainInfo.getTtl();
        // Both times are truncated to whole seconds and the test is strict, so an age exactly
        // equal to ttl plus zoomTime still counts as fresh.
        long lastTimeSec = domainInfo.getTime() / 1000;
        long currentTimeSec = System.currentTimeMillis() / 1000;

        //加入了容错区间
        return currentTimeSec - lastTimeSec > expiredSecs + zoomTime;
    }
}
