/*
 * Records every HTTP exchange that passes this OkHttp interceptor into the shared NetInAppLogUtils
 * cache. It takes the next sequence id and lets the chain run. Then it copies the URL, headers,
 * method, request body text and response body text into a NetInfoVo and appends that to the cache.
 * The entry is written only after proceed returns, so a call that throws is never recorded.
 */
package com.ralsalor.mobile.network.log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class AppInLogInterceptor implements Interceptor {
    private NetInAppLogUtils logUtil = NetInAppLogUtils.getInstance();

    @Override
    public Response intercept(Chain chain) throws IOException {
        String requestId = logUtil.getNextRequestId();
        final Request request = chain.request();
        Response response = chain.proceed(request);
        final NetInfoVo netInfoVo = new NetInfoVo(requestId);
        netInfoVo.fullUrl = request.url().toString();
        netInfoVo.headers = request.headers();
        netInfoVo.method = request.method();
        netInfoVo.requestBodyDetail = getRequestStr(request);
        netInfoVo.responseDetail = getResponseStr(response);
        logUtil.writeInCache(netInfoVo);
        return response;
    }

    private String getRequestStr(Request request) {
        StringBuilder requestString = new StringBuilder();
        try {
            Buffer buffer = new Buffer();
            // For a request without a body, such as a GET where OkHttp's body() is null, this
            // throws and the catch returns an empty string; any body that fails to write gives the
            // same result.
            request.body().writeTo(buffer);
            requestString.append(buffer.readUtf8());
        } catch (Exception e) {
            return requestString.toString();
        } catch (Throwable e) {
            return requestString.toString();
        }
        return requestString.toString();
    }

    private String getResponseStr(Response response) {
        StringBuilder responseString = new StringBuilder();
        try {
            ResponseBody responseBody = response.body();
            // UTF-8 is used unless the Content-Type header names another charset.
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(charset);
            }
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            // Reading from a clone leaves the source buffer unread, so whoever consumes the
            // returned Response still gets the whole body.
            Buffer bufferClone = buffer.clone();
            responseString.append(bufferClone.readString(charset));
        } catch (Exception e) {
            return responseString.toString();
        } catch (Throwable e) {
            return responseString.toString();
        }
        return responseString.toString();
    }

}
