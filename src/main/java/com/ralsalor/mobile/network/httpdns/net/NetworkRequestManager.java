/*
 * Forwards a DNS lookup URL to a pluggable DnsNetworkRequest; when none was supplied, the first
 * call creates a DefaultNetwork and keeps it for later calls.
 */
package com.ralsalor.mobile.network.httpdns.net;

public class NetworkRequestManager {

    private DnsNetworkRequest mNetworkRequest;

    public NetworkRequestManager() {
        // Do nothing.
    }

    public NetworkRequestManager(DnsNetworkRequest networkRequest) {
        this.mNetworkRequest = networkRequest;
    }

    public String request(String host) {
        if (mNetworkRequest != null) {
            return mNetworkRequest.request(host);
        }
        // Installed lazily on first use; a later setNetworkRequest call replaces it.
        mNetworkRequest = new DefaultNetwork();
        return mNetworkRequest.request(host);
    }

    public void setNetworkRequest(DnsNetworkRequest networkRequest) {
        this.mNetworkRequest = networkRequest;
    }
}
