/*
 * Adapts JsonMapper to the network layer's Converter: response bytes become the requested Type,
 * and request objects become JSON bytes.
 */
package com.elnolin.serveddesk.network;

import com.ralsalor.mobile.network.Converter;
import com.ralsalor.mobile.util.JsonMapper;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Body converter of the network layer, backed by JsonMapper (Jackson), UTF-8 JSON.
 */
public class JacksonConverter implements Converter {

    @Override
    public <T> T fromBody(byte[] source, Type type) throws IOException {
        return JsonMapper.fromJson(source, type);
    }

    @Override
    public byte[] toBody(Object object) throws IOException {
        // Naming the charset fixes UTF-8 whatever the device default is. The checked encoding
        // exception is an IOException, so it passes through the declared throws.
        return JsonMapper.toJsonString(object).getBytes("UTF-8");
    }
}
