package com.ralsalor.mobile.network.service;

import com.ralsalor.mobile.network.httpdns.NetworkDns;

/**
 * The library's DNS: the HttpDns cache first, then a local lookup (see {@link NetworkDns}).
 */
public class DefaultNetworkDns extends NetworkDns {
}
