/*
 * Generic answer wrapper in which T is the payload type; callers test isSuccess before reading
 * data.
 */
package com.elnolin.serveddesk.network;

/**
 * Envelope of every cloud API answer: {"code":1,"message":null,"errorCode":null,"data":...}.
 * code 1 means success; otherwise message and errorCode describe the failure.
 */
public class ResultMap<T> {
    private int code;
    private String message;
    private String errorCode;
    private T data;

    public boolean isSuccess() {
        // Any other code counts as failure, including 0 when the JSON has no code field. data can
        // still be null when the call succeeds.
        return code == 1;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
