/*
 * Singleton wrapper that runs InetAddress.getAllByName on a fresh thread per call and bounds the
 * wait. A shared map marks hosts whose lookup is in progress; the worker clears the mark when it
 * finishes, and a caller finding a mark waits 500 ms once and then fails instead of starting a
 * second lookup. IPv4 literals bypass the thread.
 */
package com.ralsalor.mobile.network.httpdns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Looks up host addresses on a separate thread, waiting at most 2s for the result.
 */
public class InetAddressLookup {

    /**
     * Host to in-progress flag: true from just before a worker starts until that worker finishes,
     * false afterwards; entries are never removed.
     */
    private static final Map<String, Boolean> runningHosts = new ConcurrentHashMap<>();

    private static InetAddressLookup instance;

    public static InetAddressLookup getInstance() {
        if (instance == null) {
            synchronized (InetAddressLookup.class) {
                if (instance == null) {
                    instance = new InetAddressLookup();
                }
            }
        }
        return instance;
    }

    public InetAddress[] lookup(String hostName) throws UnknownHostException {
        if (hostName == null) {
            throw new UnknownHostException("hostname == null");
        }
        if (Util.isIPV4(hostName)) {
            return InetAddress.getAllByName(hostName);
        }

        Boolean isRunning = runningHosts.get(hostName);
        // A lookup for the same host is still marked: wait 500 ms once, then give up with
        // UnknownHostException if the mark remains.
        if (isRunning != null && isRunning) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isRunning = runningHosts.get(hostName);
        }
        if (isRunning != null && isRunning) {
            throw new UnknownHostException("Host " + hostName + " is running lookup,this is probably caused by wrong net config.");
        }
        runningHosts.put(hostName, true);
        long startTime = System.currentTimeMillis();
        InetlookupThread thread = new InetlookupThread(hostName);

        thread.start();
        try {
            // A worker still running after 2000 ms keeps the host marked, so calls for it during
            // that time fail fast.
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnknownHostException("Lookup of " + hostName + " was interrupted");
        }
        Util.log("Local parse time: " + (System.currentTimeMillis() - startTime));
        InetAddress[] res = thread.getAddresses();
        // Null addresses mean either the worker failed, and its exception is rethrown, or it had
        // not finished within 2 s.
        if (res == null) {
            UnknownHostException errDetail = thread.getErrorDetail();
            if (errDetail != null) {
                throw errDetail;
            }
            throw new UnknownHostException("Failed to lookup hostname: " + hostName + " after 2s, this is probably caused by wrong net config.");
        }
        return res;
    }

    private static final class InetlookupThread extends Thread {
        private static final AtomicInteger threadNumber = new AtomicInteger(1);
        private InetAddress[] addresses;
        private UnknownHostException error;
        private String hostName;

        InetlookupThread(String host) {
            super("InetlookupThread-" + threadNumber.getAndIncrement());
            this.hostName = host;
        }

        @Override
        public void run() {
            try {
                addresses = InetAddress.getAllByName(hostName);
            } catch (java.lang.NullPointerException e) {
                UnknownHostException e1 = new UnknownHostException("Broken system behaviour for dns lookup of " + hostName);
                e1.initCause(e);
                this.error = e1;
            } catch (UnknownHostException e) {
                this.error = e;
            }
            // Cleared after success or a caught failure, letting the next lookup of this host
            // proceed.
            runningHosts.put(hostName, false);
        }

        InetAddress[] getAddresses() {
            return addresses;
        }

        UnknownHostException getErrorDetail() {
            return error;
        }
    }

}
