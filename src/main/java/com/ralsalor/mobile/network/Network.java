/*
 * Sends RequestModels over OkHttp in three ways: blocking execute, asynchronous execute with a
 * Callback, and a blocking download to a file. Every path first passes the model through the
 * interceptors in order. newCall then builds the OkHttp request on a client derived from a shared
 * base client, and the answer is read whole into a ResponseModel. A Network does not change after
 * build; newBuilder copies its settings so a variant can be made without touching the original.
 * Asynchronous results and failures reach the caller through the platform's callback executor.
 */
package com.ralsalor.mobile.network;

import com.ralsalor.mobile.network.cookie.NetworkCookieJar;
import com.ralsalor.mobile.network.exception.NetworkResponse;
import com.ralsalor.mobile.network.exception.ServerNetworkException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * HTTP engine on top of OkHttp 3. A {@link RequestModel} passes through the request interceptors,
 * is sent, and the answer comes back as a {@link ResponseModel} whose data is the body converted by
 * the {@link Converter} to the request's response type.
 */
public class Network {

    /**
     * Shared by every Network, so rebuilt Networks reuse one connection pool and dispatcher.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Copied from the builder, so interceptors added to the builder later do not reach this
     * Network.
     */
    private final List<RequestInterceptor> interceptors;
    private final Converter converter;
    private final Dns dns;
    private final NetworkCookieJar cookieJar;
    private final boolean trustAllCerts;
    private final boolean debugMode;
    /**
     * Built once per Network from BASE_CLIENT, with this Network's DNS, cookie jar and certificate
     * settings applied.
     */
    private final OkHttpClient client;

    Network(Builder builder) {
        this.interceptors = new ArrayList<>(builder.interceptors);
        this.converter = builder.converter;
        this.dns = builder.dns;
        this.cookieJar = builder.cookieJar;
        this.trustAllCerts = builder.trustAllCerts;
        this.debugMode = builder.debugMode;
        OkHttpClient.Builder clientBuilder = BASE_CLIENT.newBuilder();
        // A null DNS or cookie jar leaves the base client's setting in place.
        if (dns != null) {
            clientBuilder.dns(dns);
        }
        if (cookieJar != null) {
            clientBuilder.cookieJar(cookieJar);
        }
        if (trustAllCerts) {
            trustAll(clientBuilder);
        }
        this.client = clientBuilder.build();
    }

    public Dns dns() {
        return dns;
    }

    public Converter converter() {
        return converter;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Blocking call. Connection, timeout and conversion failures are thrown as they occur; a
     * non-2xx answer is returned with no data.
     */
    public <T> ResponseModel<T> execute(RequestModel requestModel) throws IOException {
        // The intercepted model supplies both the call and the response type, so an interceptor
        // may change either.
        RequestModel model = intercept(requestModel);
        Response response = newCall(model).execute();
        try {
            return toResponseModel(response, model.responseType);
        } finally {
            // Closing in finally releases the connection whether the conversion succeeds or
            // throws.
            response.close();
        }
    }

    /**
     * Asynchronous call; the callback runs on the platform's callback executor (the main thread on
     * Android). The body is converted to the callback's type argument.
     */
    public <T> void execute(RequestModel requestModel, final Callback<T> callback) {
        final RequestModel model = intercept(requestModel);
        // The type comes from the callback, so the model's responseType is not used on this path.
        final Type responseType = callback.getResponseType();
        final Call call;
        try {
            // A bad URL fails before anything is enqueued and is still reported through
            // deliverFailure, just as a network failure is.
            call = newCall(model);
        } catch (final IOException e) {
            deliverFailure(callback, e);
            return;
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final ResponseModel<T> responseModel;
                try {
                    // Conversion runs on OkHttp's thread. A conversion error is reported as a
                    // failure, and no response is delivered.
                    responseModel = toResponseModel(response, responseType);
                } catch (IOException e) {
                    deliverFailure(callback, e);
                    return;
                } finally {
                    // Closed before the hand-off; the body bytes are already held by the model.
                    response.close();
                }
                Platform.get().getCallbackExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // onResponse always runs first, then exactly one of onSuccess or
                        // onFailure. A non-2xx answer becomes a ServerNetworkException whose
                        // message ends with the code and which carries the raw body; a 404
                        // produces a message ending in 404.
                        callback.onResponse(responseModel);
                        if (responseModel.isSuccessful()) {
                            callback.onSuccess(responseModel.data());
                        } else {
                            int code = responseModel.httpStatusCode();
                            callback.onFailure(new ServerNetworkException("服务器访问出错，响应码" + code, null,
                                    new NetworkResponse(code, responseModel.bytes())));
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocking download: a 2xx body is written to the file (parent folders are created) and the
     * file is the data; any other answer is returned with its body and no data.
     */
    @SuppressWarnings("unchecked")
    public <T> ResponseModel<T> download(RequestModel requestModel, File file) throws IOException {
        RequestModel model = intercept(requestModel);
        Response response = newCall(model).execute();
        try {
            ResponseBody body = response.body();
            // A non-2xx answer keeps its body bytes for the caller and writes nothing to the file.
            if (!response.isSuccessful() || body == null) {
                return new ResponseModel<>(response.code(), body == null ? null : body.bytes(), null);
            }
            // getAbsoluteFile lets a relative path still yield a parent folder to create.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Okio.sink opens the file for writing from the start, replacing any previous content.
            // A write error closes the sink and propagates.
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            try {
                sink.writeAll(body.source());
            } finally {
                sink.close();
            }
            log("<-- " + response.code() + " " + model.url + " saved to " + file.getAbsolutePath());
            // The data is the File itself cast to T, so callers read it as a File. The bytes are
            // null because the body went to disk.
            return new ResponseModel<>(response.code(), null, (T) file);
        } finally {
            response.close();
        }
    }

    private RequestModel intercept(RequestModel requestModel) {
        RequestModel model = requestModel;
        // With interceptors A then B, B receives the model A returned, and B's result is what gets
        // sent.
        for (RequestInterceptor interceptor : interceptors) {
            model = interceptor.intercept(model);
        }
        return model;
    }

    private Call newCall(RequestModel model) throws IOException {
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL.
        // That case is thrown as MalformedURLException, which is an IOException.
        HttpUrl httpUrl = HttpUrl.parse(model.url);
        if (httpUrl == null) {
            throw new MalformedURLException("Bad URL " + model.url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        addQueryParameters(urlBuilder, model.urlParameters);
        Request.Builder requestBuilder = new Request.Builder().headers(model.headers);
        // Any method other than POST is sent as GET.
        if (RequestModel.POST.equals(model.method)) {
            RequestBody body;
            if (model.content != null) {
                // Raw content takes the body, so the parameters move to the query string. The
                // given media type becomes the body's content type.
                body = RequestBody.create(MediaType.parse(model.contentType), model.content);
                addQueryParameters(urlBuilder, model.parameters);
            } else {
                // Form fields are encoded as UTF-8. With no parameters, an empty form body is
                // still posted.
                FormBody.Builder formBuilder = new FormBody.Builder(Charset.forName("UTF-8"));
                for (Map.Entry<String, String> entry : model.parameters.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
                body = formBuilder.build();
            }
            requestBuilder.post(body);
        } else {
            addQueryParameters(urlBuilder, model.parameters);
            requestBuilder.get();
        }
        Request request = requestBuilder.url(urlBuilder.build()).build();
        log("--> " + request.method() + " " + request.url());
        OkHttpClient callClient = client;
        // A per-request read timeout derives a one-off client that shares this client's pool and
        // settings; 60000 gives a 60 s read timeout for this call only.
        if (model.readTimeout > 0) {
            callClient = client.newBuilder().readTimeout(model.readTimeout, TimeUnit.MILLISECONDS).build();
        }
        return callClient.newCall(request);
    }

    private static void addQueryParameters(HttpUrl.Builder urlBuilder, Map<String, String> parameters) {
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> ResponseModel<T> toResponseModel(Response response, Type responseType) throws IOException {
        ResponseBody body = response.body();
        // The whole body is read into memory; a missing body counts as zero bytes.
        byte[] bytes = body == null ? new byte[0] : body.bytes();
        log("<-- " + response.code() + " " + response.request().url() + " (" + bytes.length + " bytes)");
        T data = null;
        // Data is converted only for a 2xx answer with a requested type. Otherwise it stays null
        // and only the bytes are available.
        if (response.isSuccessful() && responseType != null) {
            if (converter != null) {
                data = converter.fromBody(bytes, responseType);
            } else if (responseType == String.class) {
                data = (T) new String(bytes, "UTF-8");
            } else if (responseType == byte[].class) {
                data = (T) bytes;
            } else {
                throw new IOException("No converter for response type " + responseType);
            }
        }
        return new ResponseModel<>(response.code(), bytes, data);
    }

    private <T> void deliverFailure(final Callback<T> callback, final Throwable t) {
        Platform.get().getCallbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(t);
            }
        });
    }

    private void log(String message) {
        if (debugMode) {
            Platform.get().log(message);
        }
    }

    /**
     * Accepts every server certificate and host name.
     */
    private static void trustAll(OkHttpClient.Builder clientBuilder) {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException e) {
            // A missing TLS provider becomes an unchecked exception thrown from the Network
            // constructor.
            throw new IllegalStateException(e);
        }
        clientBuilder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

    /**
     * Holds mutable settings for a Network. build copies them, so one Builder can produce several
     * independent Networks.
     */
    public static class Builder {
        private final List<RequestInterceptor> interceptors = new ArrayList<>();
        private Converter converter;
        private Dns dns;
        private NetworkCookieJar cookieJar;
        private boolean trustAllCerts;
        private boolean debugMode;

        public Builder() {
        }

        /**
         * Used by newBuilder: it starts from the Network's settings, including its interceptors in
         * their order.
         */
        Builder(Network network) {
            this.interceptors.addAll(network.interceptors);
            this.converter = network.converter;
            this.dns = network.dns;
            this.cookieJar = network.cookieJar;
            this.trustAllCerts = network.trustAllCerts;
            this.debugMode = network.debugMode;
        }

        /**
         * Interceptors run in the order they are added.
         */
        public Builder addInterceptor(RequestInterceptor interceptor) {
            // A null interceptor is dropped here, so the intercept loop never meets one.
            if (interceptor != null) {
                interceptors.add(interceptor);
            }
            return this;
        }

        public Builder converter(Converter converter) {
            this.converter = converter;
            return this;
        }

        public Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        public Builder setCookieJar(NetworkCookieJar cookieJar) {
            this.cookieJar = cookieJar;
            return this;
        }

        public Builder trustAllCerts(boolean trustAllCerts) {
            this.trustAllCerts = trustAllCerts;
            return this;
        }

        /**
         * Logs each request and answer line through the platform log.
         */
        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Network build() {
            return new Network(this);
        }
    }
}
