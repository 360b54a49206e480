/*
 * Gives subclasses a toString that serializes the object to JSON through JsonMapper. If that
 * throws IOException, it prints the stack trace and returns null.
 */
package com.elnolin.serveddesk.model;

import com.ralsalor.mobile.util.JsonMapper;

import java.io.IOException;

/**
 * 基类
 *
 */
public class BaseModel {
    @Override
    public String toString() {
        try {
            return JsonMapper.toJsonString(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
