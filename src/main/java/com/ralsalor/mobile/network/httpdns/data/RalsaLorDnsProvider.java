/*
 * Resolves hosts through an HTTP DNS server that is addressed by ip. A scheduled task fetches that
 * server ip from the configured https endpoint every 60 seconds and publishes it through a
 * volatile field. Lookups send the domain to that ip, decrypt the DES-encrypted Base64 reply with
 * the configured key and parse a JSON object with c, host, ip and ttl. Code 200 becomes a
 * single-ip result; code 400 counts towards a per-host block list that suppresses lookups for 30
 * minutes.
 */
package com.ralsalor.mobile.network.httpdns.data;

import android.util.Pair;

import com.ralsalor.mobile.network.httpdns.Util;
import com.ralsalor.mobile.network.httpdns.net.NetworkRequestManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Get IP's info from self-server
 */
public class RalsaLorDnsProvider implements DnsProvider {
    private static final String GET_IP_URL_FORMAT = "http://%s/d?url=%s";

    /**
     * Starts as the configured ip and is replaced on the refresh task's thread, so it is volatile
     * for the lookup threads that read it.
     */
    private volatile String httpDnsServerIp;

    private final String httpDnsServerHost;

    private final String decryptKey;

    private final NetworkRequestManager networkRequestManager;

    /**
     * Maps a host to the number of code 400 replies and the time of the latest one.
     */
    private final Map<String, Pair<Integer, Long>> blackFilterMap; //black list of host

    public RalsaLorDnsProvider(NetworkRequestManager networkRequestManager, String key, String host,
                     String initIpServer, ScheduledExecutorService scheduledExecutorService){
        this.networkRequestManager = networkRequestManager;
        this.decryptKey = key;

        //how to get ip from
        if(host == null || "".equals(host)) {
            this.httpDnsServerHost = "https://httpdns.example";  //need to use https
        }
        else {
            this.httpDnsServerHost = "https://" + host;
        }

        this.httpDnsServerIp = initIpServer;

        this.blackFilterMap = new HashMap<>();

        // Without an executor the server ip is never refreshed and stays the configured one.
        startSchedule(scheduledExecutorService);
    }

    @Override
    public HttpDnsResult getDnsResult(String domain) {
        if(decryptKey == null){
            Util.log("RalsaLor dns decrypt key is not specified,[RalsaLorDnsProvider] skipped getting the result!");
            return null;
        }

        HttpDnsResult result = null;
        String desResStr = null;

        // check black list
        Pair<Integer, Long> pair = blackFilterMap.get(domain);
        // With three or more 400 replies the host is skipped until 30 minutes after the latest
        // one. After that one request is sent, and another 400 raises the count and restarts the
        // 30 minutes, since the count is never lowered here.
        if (pair != null && pair.first >= 3) {
            // if the hostname is in the black list and this occurrence 30 minutes ago
            // then do not try to fetch it's ip again.
            if (System.currentTimeMillis() - pair.second < 30 * 60 * 1000) {
                Util.log("Host:" + domain + " is in the black list, ignore it!");
                return null;
            }
        }

        if (httpDnsServerIp == null || "".equals(httpDnsServerIp)) {
            Util.log("httpDnsServerIp is empty , look up ip from ralsalor dns provider being interrupted !");
            return null;
        }

        String url = String.format(GET_IP_URL_FORMAT, httpDnsServerIp, domain);
        String res = networkRequestManager.request(url);
        if(res != null){
            try {
                // A cipher or key failure makes Des.decrypt return null and only bad Base64
                // throws, so both cases end with no result.
                desResStr = Des.decrypt(res, decryptKey);
            }
            catch (IllegalArgumentException exception){
                // response is not valid Base64, treated as no result
            }
        }

        if(desResStr != null){
            JSONObject jobj;
            try {
                jobj = new JSONObject(desResStr);
                int code = jobj.getInt("c");

                if (code == 200) {
                    // The cache keys the entry by this host from the reply, not by the queried
                    // domain.
                    String host = jobj.getString("host");
                    String ip = jobj.getString("ip");
                    int ttl = jobj.getInt("ttl");

                    result = new HttpDnsResult();
                    result.setHost(host);
                    result.setIp(ip);
                    result.setTtl(ttl);
                    result.setC(code);

                    HttpDnsResult.IP[] iPs = new HttpDnsResult.IP[1];
                    result.setIps(iPs);
                    HttpDnsResult.IP dIp = new HttpDnsResult.IP();
                    dIp.ip = ip;
                    dIp.ttl = ttl;
                    dIp.priority = 0;
                    iPs[0] = dIp;
                }

                else if (code == 400) {
                    updateBlackFilter(domain);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private void updateBlackFilter(String host) {
        Pair<Integer, Long> pair = blackFilterMap.get(host);

        int count;
        Pair<Integer, Long> newPair;

        if (pair == null) {
            count = 1;
            newPair = new Pair<>(count, System.currentTimeMillis());
        }
        else {
            count = pair.first + 1;
            newPair = new Pair<>(count, System.currentTimeMillis());
        }

        blackFilterMap.put(host, newPair);
    }


    /** get ip from server every period time
     *
     * @param scheduledExecutorService  used to manage refresh methods
     */
    private void startSchedule(ScheduledExecutorService scheduledExecutorService) {
        if (scheduledExecutorService != null) {
            // The zero initial delay runs the first refresh at once. Each later run starts 60
            // seconds after the previous one finishes, so a slow request postpones the next.
            scheduledExecutorService.scheduleWithFixedDelay(new ServerIpRefreshRunnable(), 0, 60, TimeUnit.SECONDS);
        }
    }


    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String toString() {
        return "2RalsaLor Dns Provider";
    }

    private final class ServerIpRefreshRunnable implements Runnable {
        @Override
        public void run() {
            if(decryptKey == null){
                Util.log("RalsaLor dns decrypt key is not specified,[RalsaLorDnsProvider] skipped getting the dns server ip!");
                return;
            }

            Thread.currentThread().setName("Dns server ip refresh");
            Util.log("Start updating ralsalor dns query ip timer task!");
            long sTime = System.currentTimeMillis();

            String ip = networkRequestManager.request(httpDnsServerHost);

            // One retry follows after half a second; if both requests fail, the previous server ip
            // stays in use.
            if(ip == null){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ip = networkRequestManager.request(httpDnsServerHost);
            }

            // Only a reply that passes the IPv4 check replaces the server ip, and newlines are
            // stripped from it before it is stored.
            if(Util.isIPV4(ip)){
                httpDnsServerIp = ip.replaceAll("\n","");
            }

            Util.log("Timer task updating ralsalor dns ip complete in " + (System.currentTimeMillis() - sTime)
                    + "ms, ip: " + ip);

        }
    }
}
