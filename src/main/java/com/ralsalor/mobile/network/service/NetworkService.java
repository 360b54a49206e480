/*
 * Entry point for HTTP calls. The static init stores a NetworkConfig, and getDefault lazily builds
 * one shared instance whose DefaultNetworkFactory is assembled from that config. The get, post,
 * download and request methods build a RequestModel and run it on the Network the factory returns
 * for the URL. The synchronous helpers go through execute, which returns the parsed data on
 * success and maps failures to typed NetworkException subclasses. Instances built with a custom
 * NetworkFactory get the config's DNS and converter filled in on each call.
 */
package com.ralsalor.mobile.network.service;

import com.ralsalor.mobile.network.Callback;
import com.ralsalor.mobile.network.Converter;
import com.ralsalor.mobile.network.Network;
import com.ralsalor.mobile.network.RequestInterceptor;
import com.ralsalor.mobile.network.RequestModel;
import com.ralsalor.mobile.network.ResponseModel;
import com.ralsalor.mobile.network.cookie.DefaultNetworkCookieJar;
import com.ralsalor.mobile.network.cookie.MemoryCookieCache;
import com.ralsalor.mobile.network.cookie.NetworkCookieJar;
import com.ralsalor.mobile.network.exception.ConnectNetworkException;
import com.ralsalor.mobile.network.exception.NetworkException;
import com.ralsalor.mobile.network.exception.NetworkResponse;
import com.ralsalor.mobile.network.exception.ServerNetworkException;
import com.ralsalor.mobile.network.exception.TimeoutNetworkException;
import com.ralsalor.mobile.network.httpdns.HttpDns;
import com.ralsalor.mobile.network.httpdns.HttpDnsConfig;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * 网络请求服务类。
 * <p>
 * 该类提供了网络请求的同步和异步方法。
 * 该类提供了网络请求的get,post方法。
 * 该类提供了网络请求的download方法。
 * <p>
 * <p>
 * 使用方法：
 * <pre>
 * // 1、该工具类需要进行初始化，在{@link android.app.Application#onCreate()}中调用{@link #init(NetworkConfig)}。
 * // 2、请求参数的添加是通过{@code GetBuilder}或者{@code PostBuilder}。
 *
 * // 同步请求
 * T response = NetworkService.getDefault().get(url, parameters, responseType);
 * T response = NetworkService.getDefault().post(url, parameters, responseType);
 *
 * // 异步请求
 * NetworkService.getDefault().get(url, parameters, callback);
 * NetworkService.getDefault().post(url, parameters, callback);
 *
 * // 下载
 * NetworkService.getDefault().download(url, file, parameters, readTimeout);
 * </pre>
 * <p>
 * <p>
 */
public class NetworkService {

    /**
     * Created once by getDefault from whatever config is stored at that moment; later init calls
     * do not rebuild it.
     */
    private static NetworkService instance;
    /**
     * Set by init and read by the no-argument constructor and by getNetwork for custom factories.
     */
    private static NetworkConfig mNetworkConfig;
    /**
     * True only when the factory was assembled from mNetworkConfig; getNetwork then returns its
     * Network unchanged.
     */
    private final boolean isDefaultFactory;
    private NetworkFactory networkFactory;

    /**
     * @param networkFactory 网络工厂
     */
    public NetworkService(NetworkFactory networkFactory) {
        this.networkFactory = networkFactory;
        this.isDefaultFactory = false;
    }

    /**
     * 无参构造方法
     */
    public NetworkService() {
        // Precondition: init must have run first, and default signing requires an appSecret.
        if (mNetworkConfig == null) {
            throw new IllegalStateException("NetworkService未初始化配置，请先调用NetworkService.init()进行初始化或者使用含参数的构造方法。");
        }
        if (mNetworkConfig.enableDefaultSign && mNetworkConfig.appSecret == null) {
            throw new IllegalStateException("使用默认签名方式[enableDefaultSign==true]，请设置NetworkConfig中的AppSecret或者设置[enableDefaultSign=false]。");
        }
        // With DNS disabled, null is passed on, so the factory sets no DNS.
        DefaultNetworkDns defaultNetworkDns = mNetworkConfig.enableDns ? new DefaultNetworkDns() : null;
        Converter jsonConverter = mNetworkConfig.jsonConverter;
        int defaultInterceptorCount = mNetworkConfig.enableDefaultSign ? 1 : 0;
        // User interceptors come first and the signing interceptor goes last. Example: two user
        // interceptors with enableDefaultSign give an array of 3, with the user ones at indexes 0
        // and 1 and DefaultSignInterceptor at index 2. A null list with signing off gives an empty
        // array.
        int interceptorsCount = mNetworkConfig.requestInterceptors == null ? defaultInterceptorCount : mNetworkConfig.requestInterceptors.length + defaultInterceptorCount;
        RequestInterceptor[] interceptors = new RequestInterceptor[interceptorsCount];
        if (mNetworkConfig.requestInterceptors != null && mNetworkConfig.requestInterceptors.length > 0) {
            System.arraycopy(mNetworkConfig.requestInterceptors, 0, interceptors, 0, mNetworkConfig.requestInterceptors.length);
        }
        if (defaultInterceptorCount > 0) {
            interceptors[interceptorsCount - 1] = new DefaultSignInterceptor(mNetworkConfig.appSecret);
        }
        NetworkCookieJar networkCookieJar = mNetworkConfig.cookieJar;
        // An explicit cookie jar wins. Otherwise enableCookie gets an in-memory jar, and with
        // neither set no cookie jar is used.
        if (networkCookieJar == null && mNetworkConfig.enableCookie) {
            networkCookieJar = new DefaultNetworkCookieJar(new MemoryCookieCache());
        }
        networkFactory = new DefaultNetworkFactory(mNetworkConfig.debugMode, jsonConverter, defaultNetworkDns, networkCookieJar, mNetworkConfig.trustAllCerts, interceptors);
        this.isDefaultFactory = true;
    }

    /**
     * 初始化网络请求工具类。
     */
    @Deprecated
    public static void init(String appSecret, boolean debugMode, RequestInterceptor... interceptors) {
        // Stores a config only if none exists yet, so it does nothing after any earlier init.
        // Unlike the other overload, it never touches HttpDns.
        if (mNetworkConfig == null) {
            mNetworkConfig = NetworkConfig.builder()
                    .setAppSecret(appSecret)
                    .setDebugMode(debugMode)
                    .setRequestInterceptors(interceptors)
                    .build();
        }
    }

    /**
     * 初始化网络请求工具类。
     *
     * @param networkConfig 网络请求配置
     */
    public static void init(NetworkConfig networkConfig) {
        if (networkConfig == null) {
            throw new IllegalArgumentException("networkConfig == null");
        }
        // HttpDns is set up with the debug flag and the DNS key, and any preload hosts are
        // resolved ahead of first use.
        if (networkConfig.enableDns) {
            HttpDns.init(
                    new HttpDnsConfig.Builder()
                            .setDebugMode(networkConfig.debugMode)
                            .setRalsaLorDnsDecryptKey(networkConfig.dnsKey)
                            .build()
            );
            if (networkConfig.dnsPreloadHosts != null && networkConfig.dnsPreloadHosts.length > 0) {
                HttpDns.preUpdateHosts(networkConfig.dnsPreloadHosts);
            }
        }
        // The stored copy has the DNS key cleared and the preload hosts replaced by an empty
        // string. Neither is read after the HttpDns setup above. This overload overwrites any
        // earlier config.
        mNetworkConfig = networkConfig.newBuilder()
                .setDnsKey(null)
                .setDnsPreloadHosts("")
                .build();
    }

    /**
     * If the constructor throws because init has not run, instance stays null and a later call
     * tries again.
     */
    public static NetworkService getDefault() {
        if (instance == null) {
            synchronized (NetworkService.class) {
                if (instance == null) {
                    instance = new NetworkService();
                }
            }
        }
        return instance;
    }

    /**
     * Asynchronous; the result and any failure are delivered through callback by the Network.
     */
    public void request(RequestModel requestModel, Callback callback) {
        getNetwork(requestModel.url())
                .execute(requestModel, callback);
    }

    /**
     * 同步请求方法。
     *
     * @param requestModel 请求对象
     * @param <T>          响应数据类型
     * @return 响应实体对象
     */
    public <T> ResponseModel<T> request(RequestModel requestModel) throws IOException {
        // Any Throwable from the Network, checked or not, is rethrown as-is through sneakyThrow,
        // so callers see the original exception rather than a wrapper.
        try {
            return getNetwork(requestModel.url())
                    .execute(requestModel);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void get(String url, Callback callback) {
        get(url, null, callback);
    }

    public void get(String url, Map<String, String> urlParameters, Callback callback) {
        final RequestModel requestModel = RequestModel.get(url)
                .addUrlParameters(urlParameters)
                .build();
        getNetwork(url)
                .execute(requestModel, callback);
    }

    public <T> T get(String url, final Map<String, String> urlParameters, Type responseType)
            throws NetworkException {
        RequestModel requestModel = RequestModel.get(url)
                .addUrlParameters(urlParameters)
                .responseType(responseType)
                .build();
        return execute(requestModel);
    }

    public void post(String url, Map<String, Object> tempParameters, Callback callback) {
        final RequestModel requestModel = RequestModel.post(url)
                .addParameters(tempParameters)
                .build();
        getNetwork(url)
                .execute(requestModel, callback);
    }

    public <T> T post(String url, Map tempParameters, Type responseType)
            throws NetworkException {
        RequestModel requestModel = RequestModel.post(url)
                .addParameters(tempParameters)
                .responseType(responseType)
                .build();
        return execute(requestModel);
    }

    /**
     * Sends content as a raw text/plain body instead of form parameters.
     */
    public <T> T post(String url, String content, Type responseType)
            throws NetworkException {
        final RequestModel.PostBuilder builder = RequestModel.post(url);
        builder.postContent(content, "text/plain");
        builder.responseType(responseType);
        return execute(builder.build());
    }

    /**
     * readTimeout applies to this request only; the body is written to file, and the returned data
     * is discarded.
     */
    public void download(String url, File file, Map<String, String> urlParameters,
            long readTimeout) throws NetworkException {
        RequestModel requestModel = RequestModel.get(url)
                .addUrlParameters(urlParameters)
                .readTimeout(readTimeout)
                .build();
        execute(requestModel, file);

    }

    public void download(RequestModel requestModel, File file) throws NetworkException {
        execute(requestModel, file);
    }

    /**
     * 获取网络对象实例
     *
     * @param url 绝对路径URL
     * @return Network 网络对象实例
     */
    private Network getNetwork(String url) {
        // A factory returning null is treated as a caller error.
        final Network network = networkFactory.getNetwork(url);
        if (network == null) {
            throw new IllegalArgumentException("network == null");
        }
        if (isDefaultFactory) {
            return network;
        }
        Network.Builder builder = null;
        // For a custom factory, a DefaultNetworkDns is added when the config enables DNS and the
        // Network has none.
        if (mNetworkConfig != null && mNetworkConfig.enableDns && network.dns() == null) {
            builder = network.newBuilder();
            builder.dns(new DefaultNetworkDns());
        }
        // A missing converter also causes a rebuild, even if the config has no jsonConverter to
        // supply. In that case the rebuilt Network still lacks a converter.
        if (mNetworkConfig != null && network.converter() == null) {
            if (builder == null) {
                builder = network.newBuilder();
            }
            if (mNetworkConfig.jsonConverter != null) {
                builder.converter(mNetworkConfig.jsonConverter);
            }
        }
        // A Network is rebuilt on each call that needs a default, rather than being stored back in
        // the factory.
        if (builder != null) {
            return builder.build();
        }
        return network;
    }

    private <T> T execute(RequestModel requestModel) throws NetworkException {
        return execute(requestModel, null);
    }

    private <T> T execute(RequestModel requestModel, File file) throws NetworkException {
        final Network network = getNetwork(requestModel.url());
        if (network == null) {
            throw new NullPointerException("NetworkFactory receives a null network.");
        }
        ResponseModel<T> response = null;
        try {
            if (file != null) {
                response = network.download(requestModel, file);
            } else {
                response = network.execute(requestModel);
            }

            if (response == null) {
                throw new NetworkException("response == null");
            }
            if (response.isSuccessful()) {
                return response.data();
            }
            // A non-successful status throws a bare IOException so that the last catch can build
            // an error from the status code and body.
            throw new IOException();
        } catch (ConnectException | UnknownHostException e) {
            throw new ConnectNetworkException("网络出错，可能的原因是：您的网络不通！", e);
        } catch (InterruptedIOException e) {
            throw new TimeoutNetworkException("服务器访问超时！", e);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Bad URL " + requestModel.url(), e);
        } catch (IOException e) {
            // A null response means the IOException came from the network call itself, so its
            // message is passed through.
            if (response == null) {
                throw new NetworkException(e.getMessage(), e);
            }
            final int httpCode = response.httpStatusCode();
            e.printStackTrace();
            final NetworkResponse errorResponse = new NetworkResponse(httpCode, response.bytes());
            // 客户端请求错误
            if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED || httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new NetworkException("服务器访问受限！", e, errorResponse);
            }
            throw new ServerNetworkException("服务器访问出错，响应码" + httpCode, e, errorResponse);
        }
    }

    /**
     * 不经包装地抛出任意异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type T is not checked at runtime, so a checked exception leaves
        // without wrapping. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), which tells the compiler the method ends there.
        throw (T) thrown;
    }
}
