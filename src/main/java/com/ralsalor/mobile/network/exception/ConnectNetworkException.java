/*
 * Subtype for a server that cannot be reached; it carries no response, so networkResponse is null.
 */
package com.ralsalor.mobile.network.exception;

/**
 * The server could not be reached: connection refused or unknown host.
 */
public class ConnectNetworkException extends NetworkException {

    public ConnectNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
