/*
 * Answers a lookup with the device resolver. Every returned address becomes an ip entry with a
 * fixed ttl of 40 seconds and priority 0, in a result with code 200.
 */
package com.ralsalor.mobile.network.httpdns.data;

import com.ralsalor.mobile.network.httpdns.InetAddressLookup;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *
 * Get IP's info from phone local dns
 */
public class LocalDnsProvider implements DnsProvider{

    @Override
    public HttpDnsResult getDnsResult(String domain) {
        InetAddress[] addresses = new InetAddress[0];
        try {
            // An unknown host leaves the empty array, which makes the method return null.
            addresses = InetAddressLookup.getInstance().lookup(domain);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        String[] iPs = new String[addresses.length];

        for(int i = 0; i< iPs.length; i++)
        {
            iPs[i] = addresses[i].getHostAddress();
        }

        HttpDnsResult result = null;

        if(iPs.length > 0){
            result = new HttpDnsResult();
            result.setHost(domain);
            result.setC(200);
            // The fixed 40 seconds also becomes each ip ttl, and so the cached domain ttl.
            result.setTtl(40);
            HttpDnsResult.IP[] ips = new HttpDnsResult.IP[iPs.length];
            result.setIps(ips);

            for(int j=0;j<iPs.length;j++) {
                String ip = iPs[j];
                ips[j] = new HttpDnsResult.IP();
                ips[j].ip = ip;
                ips[j].ttl = result.getTtl();
                ips[j].priority = 0;
            }
        }
        return result;
    }


    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String toString() {
        return "Local Dns Provider";
    }
}
