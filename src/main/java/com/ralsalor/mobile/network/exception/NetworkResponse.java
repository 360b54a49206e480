/*
 * Pairs an HTTP status code with raw response body bytes in final fields.
 */
package com.ralsalor.mobile.network.exception;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

}
