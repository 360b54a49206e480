/*
 * One HTTP request that can run asynchronously through a Callback or synchronously returning a
 * ResponseModel, or download to a file either way; cancel takes a tag.
 */
package com.ralsalor.mobile.network;

import com.ralsalor.mobile.network.exception.NetworkException;

import java.io.File;

public interface HttpCall<T> {

    void execute(Callback<T> callback);

    ResponseModel<T> execute() throws NetworkException;

    void download(File destFile, FileCallback callback);

    ResponseModel download(File destFile) throws NetworkException;

    void cancel(Object tag);

}
