/*
 * Resolver for the app's Dns interface that prefers the HttpDns record: it returns only the first
 * recorded IP of a host, as a single address. When no usable record exists, it falls back to
 * InetAddressLookup.
 */
package com.ralsalor.mobile.network.httpdns;

import android.util.Log;

import com.ralsalor.mobile.network.Dns;
import com.ralsalor.mobile.network.httpdns.model.DomainInfo;
import com.ralsalor.mobile.network.httpdns.model.IpInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class NetworkDns implements Dns {

    private static final String TAG = "HttpDns";
    private static final String SUBTAG = "[NetworkDns]";

    public List<InetAddress> lookup(String host) throws UnknownHostException {
        /*
          命中，直接返回命中的 address
         */
        DomainInfo domainInfo = HttpDns.getInstance().getDomainInfo(host);
        // A null record (including IPv4 literals, for which getDomainInfo returns null), no IPs,
        // or an empty first address all fall back to the thread-bounded system lookup.
        if (domainInfo == null) {
            return unCachedHost(host);
        }
        IpInfo[] ipInfos = domainInfo.getIpInfos();
        if (ipInfos == null || ipInfos.length == 0) {
            return unCachedHost(host);
        }
        byte[] ipAddress = ipInfos[0].getIpAddress();
        if (ipAddress == null || ipAddress.length == 0) {
            return unCachedHost(host);
        }
        if (HttpDnsConfig.debug) {
            Log.d(TAG, SUBTAG + " 命中，" + host + "/" + ipInfos[0].getIp());
        }
        // getByAddress builds the address from the raw bytes without a network query; only
        // ipInfos[0] is used.
        return Collections.singletonList(InetAddress.getByAddress(ipAddress));
    }

    private List<InetAddress> unCachedHost(String host) throws UnknownHostException {
        if (HttpDnsConfig.debug) {
            Log.d(TAG, SUBTAG + " 未命中，" + host);
        }
        return Arrays.asList(InetAddressLookup.getInstance().lookup(host));
    }

}
