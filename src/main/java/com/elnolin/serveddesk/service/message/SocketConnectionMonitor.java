/*
 * Owns the xSocket connection to the queue server and reopens it on demand. monitorConnection does
 * nothing while the handler reports connected, a connect is in progress, or the network is
 * inactive. Otherwise it closes any old connection and opens a new one to serverIp and port. All
 * protocol work goes to one SocketClientHandler created in the constructor. That handler also
 * queues the requests sent by getQueueSeatList and getLoginStatus.
 */
package com.elnolin.serveddesk.service.message;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.utils.NetWorkUtils;
import com.elnolin.serveddesk.utils.StringUtils;

import java.net.InetAddress;

import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.NonBlockingConnection;

/**
 * @描述:用于监控tcp链接是否断开,如果断开，重连
 */
public class SocketConnectionMonitor extends Handler {
    /**
     * Socket客户端处理器
     */
    private SocketClientHandler socketClientHandler;
    /**
     * Socket非阻塞连接
     */
    private INonBlockingConnection nonBlockingConnection;

    /**
     * True only while monitorConnection is connecting, so a call that arrives then returns at
     * once.
     */
    private boolean connecting;
    /**
     * 应用实例
     */
    private Application application;

    private int port;

    private String serverIp;

    private final static String TAG = "SocketConnectionMonitor";

    public SocketConnectionMonitor(final String ip, final int port, final Application application,Platform platform) {
        this.serverIp = ip;
        this.port = port;
        this.application = application;
        socketClientHandler = new SocketClientHandler(platform);
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
    }

    /**
     * 获取当前桌位类型
     */
    public void getQueueSeatList(){
        // The request is queued on the handler's writer. If no connection is open when the writer
        // takes it, it is dropped.
        socketClientHandler.send("_queue_get_queueseat_list");
    }


    /**
     * 获取当前登录状态
     */
    public void getLoginStatus(){
        socketClientHandler.send("_get_login_status");
    }



    /**
     * 监控 是否已经连接中，如果断开，连接，反之不操作
     */
    public synchronized void monitorConnection() {
        //    如果已连接或正在重连，则跳出
        if(isConnected()||connecting){
            return;
        }
//        如果网络没有连接，则退出
        if(!NetWorkUtils.isNetworkActive(application)){
            return;
        }
        connecting = true;
        try {
            connect();
            //连接后等待1s
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Keeps the interrupt, so that the monitor thread's own sleep ends it (disconnectSocket).
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connecting = false;
        }
    }

    /**
     * 连接servers
     */
    private void connect() {
        if (StringUtils.isBlank(serverIp)||!NetWorkUtils.isNetworkActive(application)) {
            return;
        }
        if (nonBlockingConnection != null) {
            try {
                Log.e(TAG, "initConnection  nonBlockingConnection.close();");
                nonBlockingConnection.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        try {
            Log.e(TAG,"initConnection  nonBlockingConnection.reset();");
            socketClientHandler.reset();
            Log.e(TAG,"initConnection"+serverIp+":"+port);
            // Builds the address from a dotted IPv4 string without a DNS lookup. Each of the first
            // four parts is parsed and cast to a byte; for example, a part of 200 becomes byte
            // -56, which getByAddress reads back as 200. Fewer than four parts, or a part that is
            // not a number, throws, and the catch below only logs it.
            String[] ipAddressString = serverIp.split("\\.");
            byte[] bytes = new byte[4];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (Integer.parseInt(ipAddressString[i]) & 0XFF);
            }
            InetAddress inetAddress = InetAddress.getByAddress(bytes);
            Log.e(TAG,"initConnection  connect");
            // 3000 is the connect timeout in milliseconds. socketClientHandler receives the
            // connect, data and disconnect callbacks.
            nonBlockingConnection = new NonBlockingConnection(inetAddress, port, socketClientHandler, 3000);
            Log.e(TAG,"initConnection  nonBlockingConnection.setIdleTimeoutMillis");
            nonBlockingConnection.setIdleTimeoutMillis(32000);
            Log.e(TAG,"initConnection - success"+serverIp+":"+port);
        } catch (final Throwable e) {
            e.printStackTrace();
            Log.e(TAG,"initConnection - failed "+serverIp+":"+port);
        }
    }

    /**
     * 判断当前socket是否已经连接中
     *
     * @return
     */
    public boolean  isConnected() {
        return socketClientHandler.isConnected();
    }

    public void disConnected() {
        // The reference is kept after closing. The next connect closes it again before opening a
        // new one.
        if (nonBlockingConnection != null) {
            try {
                Log.e(TAG, "disConnected nonBlockingConnection.close();");
                nonBlockingConnection.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
        // After reset, isConnected is false until the next onConnect, so the next
        // monitorConnection call connects to the new address.
        socketClientHandler.reset();
    }

}
