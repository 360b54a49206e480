/*
 * Callback for downloads whose result is a File, with an empty onProgress hook that receives bytes
 * written, total length and percentage.
 */
package com.ralsalor.mobile.network;

import java.io.File;

public abstract class FileCallback extends Callback<File> {

    @Override
    protected void onResponse(ResponseModel<File> response) {
    }

    public void onProgress(long currentWriteBytes, long contentLength, int percent) {
    }

}
