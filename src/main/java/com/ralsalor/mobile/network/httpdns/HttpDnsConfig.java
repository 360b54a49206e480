/*
 * Settings for HttpDns assembled through Builder: lookup host and IP, decrypt key, mode, overdue
 * range, and supported and preload host lists. build turns an unset mode into MODE_SCHEDULE and
 * the constructor copies the builder's fields. HttpDns reads supportedHosts, preloadHosts, mode
 * and the initialized flag, which its init sets.
 */
package com.ralsalor.mobile.network.httpdns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HttpDnsConfig {

    final static String TAG = "HttpDns";
    /**
     * Seconds between timer refreshes; HttpDns also passes it to the cache's expired-host query.
     */
    final static int REFRESH_CACHE_PERIOD = 60;

    /**
     * Null means every host may be refreshed; otherwise only listed hosts are.
     */
    final List<String> supportedHosts;
    final String[] preloadHosts;
    public String ralsalorDnsHost;
    public String ralsalorDnsIp;
    public int mode;
    public String ralsaLorDnsDecryptKey;
    public int overdueAllowRange;

    /**
     * Static and shared: every config built with Builder.setDebugMode overwrites it, and
     * HttpDns.setDebugMode changes it for all.
     */
    public static boolean debug;
    public static final int MODE_SCHEDULE = 1;
    /**
     * Turns off the periodic refresh timer in HttpDns.
     */
    public static final int MODE_SYNC = 2;
    public static final int MODE_ASYNC = 3;
    /**
     * Set by HttpDns.init; once true, later init calls are ignored.
     */
    boolean initialized;

    public HttpDnsConfig(Builder builder) {
        // A config built with setDebugMode sets the global debug flag, even if that config never
        // reaches init; one built without it leaves the flag as it is.
        if (builder.debug != null) {
            debug = builder.debug;
        }
        overdueAllowRange = builder.overdueAllowRange;
        ralsaLorDnsDecryptKey = builder.ralsaLorDnsDecryptKey;
        ralsalorDnsHost = builder.ralsalorDnsHost;
        ralsalorDnsIp = builder.ralsalorDnsIp;
        this.supportedHosts = builder.supportedHosts;
        this.preloadHosts = builder.preloadHosts;
        this.mode = builder.mode;
    }

    public static class Builder {

        private List<String> supportedHosts;
        private int mode;
        private int overdueAllowRange;
        private Boolean debug;
        private String[] preloadHosts;
        private String ralsaLorDnsDecryptKey;
        private String ralsalorDnsHost;
        private String ralsalorDnsIp;

        public Builder setRalsaLorDnsDecryptKey(String ralsaLorDnsDecryptKey) {
            this.ralsaLorDnsDecryptKey = ralsaLorDnsDecryptKey;
            return this;
        }

        public Builder setRalsalorDnsLookupHost(String ralsalorDnsHost) {
            this.ralsalorDnsHost = ralsalorDnsHost;
            return this;
        }

        public Builder setRalsalorDnsLookupIp(String ralsalorDnsIp) {
            this.ralsalorDnsIp = ralsalorDnsIp;
            return this;
        }

        public Builder setOverdueAllowRange(int overdueAllowRange) {
            this.overdueAllowRange = overdueAllowRange;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setDebugMode(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Null varargs leave the list null, meaning no filter; an empty call gives an empty list,
         * which then blocks every host from refresh.
         */
        public Builder supportedHosts(String... hosts) {
            if (hosts != null) {
                this.supportedHosts = new ArrayList<>();
                this.supportedHosts.addAll(Arrays.asList(hosts));
            }

            return this;
        }

        public Builder preloadHosts(String... hosts) {
            if (hosts != null && hosts.length > 0) {
                // Copied so later changes to the caller's array do not alter the config; null or
                // empty input leaves preloadHosts null.
                preloadHosts = new String[hosts.length];
                System.arraycopy(hosts, 0, preloadHosts, 0, hosts.length);
            }
            return this;
        }

        public HttpDnsConfig build() {
            // Zero, the unset int value, falls back to MODE_SCHEDULE; other values pass through
            // unchecked.
            if (this.mode == 0) {
                this.mode = HttpDnsConfig.MODE_SCHEDULE;
            }
            return new HttpDnsConfig(this);
        }
    }

}
