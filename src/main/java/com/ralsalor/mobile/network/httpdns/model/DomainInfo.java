/*
 * Mutable record of one host's cached resolution. Its id is fixed when the object is built, and
 * IpInfo objects refer back to it through that id rather than by reference.
 */
package com.ralsalor.mobile.network.httpdns.model;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cached resolution of one host: when it was made (ms), its ttl (s) and the ips.
 */
public class DomainInfo {

    /**
     * Shared by all instances, so ids stay unique across threads. getAndIncrement hands out 1, 2,
     * 3 in creation order, and a new process starts again at 1.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /**
     * Process-unique id, referenced by the {@link IpInfo}s of this domain.
     */
    private final long id = NEXT_ID.getAndIncrement();
    private String host;
    private long time;
    private int ttl;
    /**
     * Held by reference. Setting the array here does not write this domain's id into the IpInfo
     * objects.
     */
    private IpInfo[] ipInfos;

    public long getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public IpInfo[] getIpInfos() {
        return ipInfos;
    }

    public void setIpInfos(IpInfo[] ipInfos) {
        this.ipInfos = ipInfos;
    }

    @Override
    public String toString() {
        return "DomainInfo{id=" + id + ", host=" + host + ", time=" + time + ", ttl=" + ttl
                + ", ipInfos=" + Arrays.toString(ipInfos) + "}";
    }
}
