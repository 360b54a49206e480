/*
 * Plain mutable bean. Every field starts as null or 0 and is set one field at a time with no
 * checks, so ips can stay null.
 */
package com.ralsalor.mobile.network.httpdns.data;

import java.util.Arrays;

/**
 * One provider's answer for a host: status code c (200 = resolved), ttl in seconds and the ips.
 */
public class HttpDnsResult {

    private String host;
    private String ip;
    private int ttl;
    private int c;
    private IP[] ips;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public IP[] getIps() {
        return ips;
    }

    public void setIps(IP[] ips) {
        this.ips = ips;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a missing ips array, so this never throws on it.
        return "HttpDnsResult{host=" + host + ", ip=" + ip + ", ttl=" + ttl + ", c=" + c
                + ", ips=" + Arrays.toString(ips) + "}";
    }

    /**
     * One ip with its own ttl and priority, exposed as public fields without accessors.
     */
    public static class IP {
        public String ip;
        public int ttl;
        public int priority;

        @Override
        public String toString() {
            // Prints only the ip and ttl, so an ip with ttl 60 ends in /60; priority is left out.
            return ip + "/" + ttl;
        }
    }
}
