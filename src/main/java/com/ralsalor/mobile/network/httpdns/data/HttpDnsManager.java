/*
 * Resolves hosts by checking the cache first and, on a miss, asking providers in order: the remote
 * RalsaLor provider, then the device's local DNS. The first provider whose result has code 200
 * wins, and that result goes through the cache manager, which stores it if it has ips. In sync
 * mode a miss can cause a network request on the calling thread; otherwise only the local resolver
 * is used.
 */
package com.ralsalor.mobile.network.httpdns.data;

import com.ralsalor.mobile.network.httpdns.HttpDnsConfig;
import com.ralsalor.mobile.network.httpdns.Util;
import com.ralsalor.mobile.network.httpdns.cache.HttpDnsCacheManager;
import com.ralsalor.mobile.network.httpdns.model.DomainInfo;
import com.ralsalor.mobile.network.httpdns.net.NetworkRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

//Http Dns Engine
public class HttpDnsManager {

    private HttpDnsCacheManager mCacheManager;
    private int mMode;
    private List<DnsProvider> dnsProviders = new ArrayList<>();

    public HttpDnsManager(NetworkRequestManager networkRequestManager, HttpDnsCacheManager cacheManager, HttpDnsConfig config,
                          ScheduledExecutorService scheduledExecutorService){
        this.mCacheManager = cacheManager;
        this.mMode = config.mode;

        dnsProviders.add(new RalsaLorDnsProvider(networkRequestManager, config.ralsaLorDnsDecryptKey,
                config.ralsalorDnsHost, config.ralsalorDnsIp, scheduledExecutorService));
        dnsProviders.add(new LocalDnsProvider());

    }

    /** Refresh ip of domain,
     *
     * @param host host to be RESOLVED
     */
    public DomainInfo refreshDomainIp(String host) {
        return refreshDomainIp(host, false);
    }

    private DomainInfo refreshDomainIp(String host, boolean localResolveMode){
        HttpDnsResult result;
        DomainInfo domainInfo = null;
        for(DnsProvider provider : dnsProviders){
            //non-local providers are skipped in local resolve mode or when host is already an ip
            if(provider != null && (provider.isLocal() || !(localResolveMode || Util.isIPV4(host)))){
                long sTime = System.currentTimeMillis();
                result = provider.getDnsResult(host);
                if(result != null) {
                    if(result.getC() == 200) {
                        // add returns non-null for any non-null result, so a 200 answer ends the
                        // loop even when it carries no ips. The local provider is reached only
                        // when the remote one returns null or another code.
                        domainInfo = mCacheManager.add(result);
                        if(domainInfo != null) {
                            long cTime = System.currentTimeMillis();
                            Util.log(domainInfo + "; from:" + provider + " in " + (cTime - sTime) + " ms.");
                            break;
                        }
                    }
                }
            }
        }

        return domainInfo;
    }

    //Get ip info
    public DomainInfo getDomainIpInfo(String host, String sessionId) {
        DomainInfo result = mCacheManager.get(host, sessionId);

        if (result == null || result.getIpInfos() == null || result.getIpInfos().length == 0) {
            // no usable cached ip info, resolve the host again
            if (mMode == HttpDnsConfig.MODE_SYNC) {
                result = refreshDomainIp(host);
            }
            else {
                // Outside sync mode only local providers run. Their answers carry a ttl of 40
                // seconds, so with the default grace they are served from the cache until 60
                // seconds have passed.
                result = refreshDomainIp(host, true);
            }
        }

        return result;
    }
}
