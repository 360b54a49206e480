/*
 * Process-wide HTTP DNS front end: getDnsInfo and getDomainInfo ask HttpDnsManager for a host's IP
 * record, and records are kept fresh in the background. init or getInstance creates the single
 * instance, whose scheduler, cache manager and HttpDnsManager share one config. A cache miss, the
 * preload list and the periodic timer all funnel into checkAndUpdate, which keeps at most one
 * pending update task per host in updateDnsTasks.
 */
package com.ralsalor.mobile.network.httpdns;

import com.ralsalor.mobile.network.httpdns.cache.HttpDnsCacheManager;
import com.ralsalor.mobile.network.httpdns.data.HttpDnsManager;
import com.ralsalor.mobile.network.httpdns.model.DomainInfo;
import com.ralsalor.mobile.network.httpdns.net.NetworkRequestManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HttpDns {

    private static final byte[] lock = new byte[0];
    private static volatile HttpDns instance;
    /**
     * Host to its update task; an entry is removed once a refresh returns a record, so leftover
     * entries mark failed refreshes.
     */
    private ConcurrentHashMap<String, updateRunnable> updateDnsTasks = new ConcurrentHashMap<>();
    private Runnable refreshTimerTask = new Runnable() {
        @Override
        public void run() {
            Util.log("Start refreshing dns cache timer task!");
            long startTime = System.currentTimeMillis();
            // Refreshes each host the cache manager reports for the 60-second period, running on
            // the scheduler thread.
            for (String h : httpDnsCacheManager.getExpiredHosts(HttpDnsConfig.REFRESH_CACHE_PERIOD)) {
                checkAndUpdate(h);
            }
            Util.log("Timer task refreshing dns cache complete in " + (System.currentTimeMillis() - startTime) + "ms.");
        }
    };
    private ScheduledExecutorService executorService;
    private HttpDnsManager httpDnsManager;
    private HttpDnsCacheManager httpDnsCacheManager;
    private HttpDnsConfig mHttpDnsConfig;

    private HttpDns(HttpDnsConfig httpDnsConfig) {
        executorService = Executors.newSingleThreadScheduledExecutor();
        this.mHttpDnsConfig = httpDnsConfig;
        this.httpDnsCacheManager = new HttpDnsCacheManager(mHttpDnsConfig);
        this.httpDnsManager = new HttpDnsManager(new NetworkRequestManager(), httpDnsCacheManager, mHttpDnsConfig, executorService);
        startSchedule();
        if (httpDnsConfig.preloadHosts != null) {
            preUpdate(httpDnsConfig.preloadHosts);
        }
    }

    public static void init(HttpDnsConfig httpDnsConfig) {
        synchronized (lock) {
            // Once an initialized config is in place, later init calls are ignored; a default
            // instance from getInstance is replaced and its scheduler shut down.
            if (instance != null && instance.mHttpDnsConfig.initialized) {
                Util.log("HttpDns has been initialized yet , ignore this one! ");
            } else {
                if (instance != null && instance.executorService != null) {
                    instance.executorService.shutdown();
                }
                httpDnsConfig.initialized = true;
                instance = new HttpDns(httpDnsConfig);
            }
        }
    }

    public static void setDebugMode(boolean debug) {
        HttpDnsConfig.debug = debug;
    }

    public static HttpDns getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Used before init: default settings, so MODE_SCHEDULE and no host filter.
                    HttpDnsConfig httpDnsConfig = new HttpDnsConfig.Builder().build();
                    instance = new HttpDns(httpDnsConfig);
                }
            }
        }
        return instance;
    }

    public static void preUpdateHosts(String... hosts) {
        getInstance().preUpdate(hosts);
    }

    //根据(请求)url 获得所有dns服务的返回的解析过的ip列表（此处ip组合成url）
    public HttpDnsInfo[] getDnsInfo(String url) {
        String host = Util.getHost(url);
        HttpDnsInfo httpDnsInfo;
        //直接是ip
        if (host != null && Util.isIPV4(host)) {
            // An IPv4 literal needs no lookup: the URL comes back unchanged with an empty host.
            httpDnsInfo = new HttpDnsInfo(url, "");
            return new HttpDnsInfo[]{httpDnsInfo};
        }
        DomainInfo ipInfo = httpDnsManager.getDomainIpInfo(host, "");
        if (ipInfo != null && ipInfo.getIpInfos() != null) {
            return HttpDnsInfo.create(url, host, ipInfo);
        } else {

            // On a miss the host is refreshed in the background and the caller gets null, so a
            // later call can hit.
            preUpdate(host);
            return null;
        }
    }

    //得到缓存的ip信息记录
    DomainInfo getDomainInfo(String host) {
        // Null for IPv4 literals lets callers fall back to their own resolution.
        if (host != null && Util.isIPV4(host)) {
            return null;
        }
        return httpDnsManager.getDomainIpInfo(host, "");
    }

    private void preUpdate(final String... hosts) {
        if (hosts == null) {
            return;
        }
        // A new plain thread rather than the scheduler, so preloading does not queue behind the
        // timer task.
        new Thread() {
            @Override
            public void run() {
                for (String host : hosts
                        ) {
                    checkAndUpdate(host);
                }
            }
        }.start();
    }

    private void checkAndUpdate(String host) {
        // With a supported-host list set, other hosts are never refreshed.
        if(mHttpDnsConfig != null
                && mHttpDnsConfig.supportedHosts != null
                && !mHttpDnsConfig.supportedHosts.contains(host)){
            return;
        }
        updateRunnable runnable = updateDnsTasks.get(host);
        // The first request runs the update on the calling thread; a leftover task is rerun only
        // if more than 30 s have passed since it was created, e.g. created at t=0, a call at t=10
        // s is skipped and one at t=31 s reruns it.
        if (runnable == null) {
            updateRunnable updateRunnable = new updateRunnable(host);
            updateDnsTasks.put(host, updateRunnable);
            updateRunnable.run();
        } else if (System.currentTimeMillis() - runnable.lastTaskTime > 30000) {
            runnable.run();
        }
    }

    private boolean refreshDnsInfo(String host) {
        DomainInfo ipInfo = httpDnsManager.refreshDomainIp(host);
        return ipInfo != null;
    }

    //开启定时任务，60s钟一次
    private void startSchedule() {
        // MODE_SYNC has no timer; other modes refresh first after 10 s, then every 60 s.
        if (mHttpDnsConfig.mode == HttpDnsConfig.MODE_SYNC) {
            return;
        }
        executorService.scheduleAtFixedRate(refreshTimerTask, 10, HttpDnsConfig.REFRESH_CACHE_PERIOD, TimeUnit.SECONDS);
    }

    //内部类：更新dns任务
    private class updateRunnable implements Runnable {

        /**
         * Never reset by run, so once 30 s have passed every later checkAndUpdate reruns this task
         * until it succeeds.
         */
        final long lastTaskTime = System.currentTimeMillis();
        private final String host;

        private updateRunnable(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            if (refreshDnsInfo(host)) {
                updateDnsTasks.remove(host);
            }
        }
    }
}
