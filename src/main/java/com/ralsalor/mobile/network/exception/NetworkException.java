/*
 * Base of the library's network errors. Being an IOException, it fits ordinary IO handling, and
 * its subclasses separate connect, timeout and server failures.
 */
package com.ralsalor.mobile.network.exception;

import java.io.IOException;

/**
 * A failed network call. The response, when one arrived, holds its status code and body.
 */
public class NetworkException extends IOException {

    /**
     * Null unless a response was passed to the three-argument constructor.
     */
    public final NetworkResponse networkResponse;

    public NetworkException(String message) {
        this(message, null, null);
    }

    public NetworkException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public NetworkException(String message, Throwable cause, NetworkResponse networkResponse) {
        super(message, cause);
        this.networkResponse = networkResponse;
    }
}
