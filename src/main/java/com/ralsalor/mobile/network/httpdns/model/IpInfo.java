/*
 * Mutable per-ip entry of a DomainInfo, tied to it by domainId, which holds that domain's getId
 * value. ip holds the text form of the address.
 */
package com.ralsalor.mobile.network.httpdns.model;

/**
 * One ip of a {@link DomainInfo}; ipAddress holds the 4 bytes of an IPv4 ip.
 */
public class IpInfo {

    private long domainId;
    private String ip;
    private int ttl;
    private byte[] ipAddress;

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public byte[] getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(byte[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        // domainId and ttl have setters but no getters; this method is the only place they are
        // read.
        return ip + "(ttl " + ttl + ", domain " + domainId + ")";
    }
}
