/*
 * Library-owned DNS type that Network and its Builder accept. It is passed straight to OkHttp, so
 * lookup keeps OkHttp's contract of returning addresses or throwing UnknownHostException.
 */
package com.ralsalor.mobile.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Host name resolver used by {@link Network}; it is handed to OkHttp as its DNS.
 */
public interface Dns extends okhttp3.Dns {

    @Override
    List<InetAddress> lookup(String hostname) throws UnknownHostException;
}
