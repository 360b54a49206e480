/*
 * The contract for a source of DNS answers; isLocal decides whether the source runs in local-only
 * lookups.
 */
package com.ralsalor.mobile.network.httpdns.data;

/**
 * Defined dns resolution service provider interface
 */
public interface DnsProvider {
    //get parsed data from resolved service
    HttpDnsResult getDnsResult(String host);
    boolean isLocal();
}
