/*
 * dispatch always returns null, whatever the request, and the class keeps no state, so one
 * instance can serve any number of calls.
 */
package com.ralsalor.mobile.network.mock;

import com.ralsalor.mobile.network.Converter;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Dispatcher with no mock routes: every request goes on to the server.
 */
public class DefaultDispatcher implements Dispatcher {

    public DefaultDispatcher(Converter converter) {
        // No mock bodies are made, so the converter is not needed.
    }

    @Override
    public Response dispatch(Request request) {
        return null;
    }
}
