/*
 * Describes a request that does not change once built. It is created through GetBuilder or
 * PostBuilder and read by Network and by interceptors. A builder collects the method, url,
 * parameters, headers, optional raw content, response type and read timeout. build copies them
 * into unmodifiable maps and built Headers. newBuilder does the reverse, giving a preloaded
 * builder of the same kind, so an interceptor can return an altered copy without touching the
 * original.
 */
package com.ralsalor.mobile.network;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;

/**
 * One HTTP request as the library sees it, before {@link Network} turns it into an OkHttp request.
 * <p>
 * URL parameters always go to the query string. Parameters go to the query string of a GET and to
 * the form-urlencoded body of a POST (to the query string when the POST carries its own content).
 * All values are kept as strings; null values are left out.
 */
public class RequestModel {

    static final String GET = "GET";
    static final String POST = "POST";

    /**
     * Package-private, so Network reads these fields directly.
     */
    final String method;
    final String url;
    final Map<String, String> urlParameters;
    final Map<String, String> parameters;
    final Headers headers;
    final String content;
    final String contentType;
    final Type responseType;
    /**
     * Read timeout in milliseconds; 0 keeps the Network's default.
     */
    final long readTimeout;

    RequestModel(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        // The copies keep insertion order and reject changes, so later builder edits do not reach
        // this model; the getters hand out these read-only maps.
        this.urlParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.urlParameters));
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.parameters));
        this.headers = builder.headers.build();
        this.content = builder.content;
        this.contentType = builder.contentType;
        this.responseType = builder.responseType;
        this.readTimeout = builder.readTimeout;
    }

    public static GetBuilder get(String url) {
        return new GetBuilder(url);
    }

    public static PostBuilder post(String url) {
        return new PostBuilder(url);
    }

    public String url() {
        return url;
    }

    /**
     * The request's own parameters (not the URL parameters), values as strings.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> getUrlParameters() {
        return urlParameters;
    }

    /**
     * A builder of the same kind (GET or POST) holding a copy of everything in this request.
     */
    public Builder newBuilder() {
        // The method picks the builder subclass, so a copy of a POST still offers postContent.
        Builder builder = POST.equals(method) ? new PostBuilder(url) : new GetBuilder(url);
        builder.urlParameters.putAll(urlParameters);
        builder.parameters.putAll(parameters);
        // Headers.newBuilder starts from the current headers, so a later addHeader appends to them
        // rather than replacing them.
        builder.headers = headers.newBuilder();
        builder.content = content;
        builder.contentType = contentType;
        builder.responseType = responseType;
        builder.readTimeout = readTimeout;
        return builder;
    }

    public static class Builder {
        final String method;
        final String url;
        final Map<String, String> urlParameters = new LinkedHashMap<>();
        final Map<String, String> parameters = new LinkedHashMap<>();
        Headers.Builder headers = new Headers.Builder();
        String content;
        String contentType;
        Type responseType;
        long readTimeout;

        Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        /**
         * @param urlParameters may be null; null values are skipped
         */
        public Builder addUrlParameters(Map<String, String> urlParameters) {
            // Entries are added after existing ones; a repeated key takes the new value and keeps
            // its first position in the map.
            putAll(this.urlParameters, urlParameters);
            return this;
        }

        /**
         * @param parameters may be null; values are stored as {@code String.valueOf(value)}, null
         *                   values are skipped
         */
        public Builder addParameters(Map<String, Object> parameters) {
            putAll(this.parameters, parameters);
            return this;
        }

        public Builder addParameter(String name, String value) {
            if (name != null && value != null) {
                // A repeated name replaces the earlier value, whereas headers added with the same
                // name are all kept.
                parameters.put(name, value);
            }
            return this;
        }

        /**
         * A header with a null value is left out.
         */
        public Builder addHeader(String name, String value) {
            if (name != null && value != null) {
                headers.add(name, value);
            }
            return this;
        }

        /**
         * Type the response body is converted to; null leaves the data empty.
         */
        public Builder responseType(Type responseType) {
            this.responseType = responseType;
            return this;
        }

        /**
         * @param readTimeout milliseconds; 0 keeps the default
         */
        public Builder readTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public RequestModel build() {
            // Only a null url is rejected here; a malformed one fails later, when Network builds
            // the call.
            if (url == null) {
                throw new IllegalArgumentException("url == null");
            }
            return new RequestModel(this);
        }

        private static void putAll(Map<String, String> target, Map<String, ?> source) {
            if (source == null) {
                return;
            }
            for (Map.Entry<String, ?> entry : source.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Keys and values are stored through String.valueOf, so an Integer 5 becomes
                    // "5" and Boolean true becomes "true". An entry with a null key or null value
                    // is skipped entirely.
                    target.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    public static class GetBuilder extends Builder {
        GetBuilder(String url) {
            super(GET, url);
        }
    }

    public static class PostBuilder extends Builder {
        PostBuilder(String url) {
            super(POST, url);
        }

        /**
         * Sends the string as the whole body with the given media type, e.g. "text/plain".
         */
        public PostBuilder postContent(String content, String mediaType) {
            // Setting content makes Network send this raw body instead of a form and move the
            // parameters to the query string.
            this.content = content;
            this.contentType = mediaType;
            return this;
        }
    }
}
