/*
 * Subtype for error answers; it keeps the response, so callers can read its status code and body.
 */
package com.ralsalor.mobile.network.exception;

/**
 * The server answered with an error status code.
 */
public class ServerNetworkException extends NetworkException {

    public ServerNetworkException(String message, Throwable cause, NetworkResponse networkResponse) {
        super(message, cause, networkResponse);
    }
}
