package com.ralsalor.mobile.network.service;

import com.ralsalor.mobile.network.Network;

/**
 * 网络构建工厂
 * <p>
 */
public interface NetworkFactory {
    /**
     * 通过请求的URL确定使用的Network
     */
    Network getNetwork(String url);
}
