/*
 * Static facade over one shared Jackson ObjectMapper. The readers return null for null or empty
 * input and otherwise pass the text or bytes to Jackson, with a Class, a Type or a JavaTypeToken
 * choosing the target type.
 */
package com.ralsalor.mobile.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * JSON conversion on Jackson. Unknown properties are ignored; null or empty input gives null.
 */
public class JsonMapper {
    /**
     * Configured once at class load and shared by every call; Jackson supports using one
     * configured ObjectMapper from many threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonMapper() {
    }

    public static <T> T fromJson(String json, Class<T> cls) throws IOException {
        // Only null and length 0 short-circuit, so a string of spaces still goes on to Jackson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return MAPPER.readValue(json, cls);
    }

    public static <T> T fromJson(String json, Type type) throws IOException {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type));
    }

    public static <T> T fromJson(String json, JavaTypeToken<T> token) throws IOException {
        return fromJson(json, token.getType());
    }

    public static <T> T fromJson(byte[] json, Type type) throws IOException {
        if (json == null || json.length == 0) {
            return null;
        }
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type));
    }

    public static String toJsonString(Object object) throws IOException {
        // There is no null check here; Jackson writes a null object as the text null.
        return MAPPER.writeValueAsString(object);
    }
}
