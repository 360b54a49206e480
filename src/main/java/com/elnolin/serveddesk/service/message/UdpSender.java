/*
 * Sends a fixed discovery request over UDP to port 17003 at the given broadcast address, holding a
 * Wi-Fi multicast lock during each send. sendUtilReceiveIp starts a background thread that repeats
 * the request every 5 seconds. The thread stops when stopSend is called or five sends have been
 * made, then closes the socket.
 */
package com.elnolin.serveddesk.service.message;

import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * @描述:UDP发送方
 */
public class UdpSender {
    private WifiManager.MulticastLock lock;
    DatagramSocket  datagramSocket   = null;
    DatagramPacket  datagramPacket   = null;
    private String  broadcastIp;
    public static final int UDP_QUEUE_SERVER_PORT  = 17003;
    private static final int UDP_SEND_MAX_COUNT = 5;
    /**
     * Never reset, so on one instance the limit of five sends covers all sendUtilReceiveIp calls
     * together.
     */
    private int            sendCount = 0;
    private          boolean stopSend  = false;

    public UdpSender(WifiManager manager, String broadcastIp) {

        lock = manager.createMulticastLock("UDPwifi");
        this.broadcastIp = broadcastIp;
    }

    /**
     * 发送一次
     * @param message
     */
    private synchronized void send(String message){

        if(TextUtils.isEmpty(message)){
            return;
        }
        // The socket and the packet are built only when no open socket exists, so later sends
        // reuse the packet built for the first message. After close, the next send builds both
        // again.
        if (datagramSocket == null || datagramSocket.isClosed()) {
            try {
                datagramSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            InetAddress server = null;
            try {
                server = InetAddress.getByName(broadcastIp);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            int len = message.length();
            byte[] data=message.getBytes();
            datagramPacket = new DatagramPacket(data, len, server, UDP_QUEUE_SERVER_PORT);
        }
        try {
            Log.e("UdpSender", "将要发送消息 "+message);
            //发送组播消息
            lock.acquire();
            datagramSocket.send(datagramPacket);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
    }

    /**
     * 连续发送获取服务器ip的udp广播，直到收到消息，或者达到最大的发送次数
     */
    public synchronized void sendUtilReceiveIp(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // At most 5 sends, 5 seconds apart, so the loop lasts up to about 25 seconds.
                // stopSend takes effect only after the current sleep ends.
                while(!stopSend&&sendCount<UDP_SEND_MAX_COUNT){
                    send("get_server_ip");
                    sendCount++;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                close();
            }
        }).start();

    }


    public synchronized void stopSend(){
        stopSend = true;
    }

    private synchronized void close(){
        if(datagramSocket!=null){
            datagramSocket.close();
        }
    }



}
