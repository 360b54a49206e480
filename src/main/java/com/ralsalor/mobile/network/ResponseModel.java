/*
 * Immutable holder of one HTTP answer: the status code alone decides isSuccessful, while the raw
 * bytes and the converted data sit side by side so a caller can read either one.
 */
package com.ralsalor.mobile.network;

/**
 * Result of one HTTP call: the status code, the raw body and the body converted to T.
 *
 * @param <T> type of the converted body
 */
public class ResponseModel<T> {

    private final int httpStatusCode;
    /**
     * The raw body; null for a successful download, whose body went to the file.
     */
    private final byte[] bytes;
    /**
     * Set only for a 2xx answer: the converted body, or the file of a download.
     */
    private final T data;

    /**
     * Package-private, so only this package builds responses; no argument is checked.
     */
    ResponseModel(int httpStatusCode, byte[] bytes, T data) {
        this.httpStatusCode = httpStatusCode;
        this.bytes = bytes;
        this.data = data;
    }

    /**
     * True for a 2xx status code.
     */
    public boolean isSuccessful() {
        // Half-open range: 200 and 299 pass, while 300 and 304 do not.
        return httpStatusCode >= 200 && httpStatusCode < 300;
    }

    public T data() {
        return data;
    }

    public int httpStatusCode() {
        return httpStatusCode;
    }

    public byte[] bytes() {
        return bytes;
    }
}
