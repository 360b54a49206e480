/*
 * Listens on UDP port 17002 for replies to the discovery broadcast. When a reply matches the
 * logged-in entity, it passes the server IP to the listener. initAndStart blocks its calling
 * thread in a receive loop until isThreadDisable is set, so it needs a thread of its own.
 * disconnect closes the socket and clears the field, which makes the loop end.
 */
package com.elnolin.serveddesk.service.message;

import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * @描述: UDP服务
 */
public class UdpServer {
    private DatagramSocket datagramSocket;
    private WifiManager.MulticastLock lock;
    //是否停止接收
    public boolean isThreadDisable = false;
    public static final int UDP_CALL_SERVER_PORT = 17002;
    private SharedPreferences sp;
    private OnGetServerIpListener listener;

    public UdpServer(WifiManager manager,OnGetServerIpListener listener){
        lock = manager.createMulticastLock("UDPwifi");
        this.listener = listener;
        this.sp = ServedApplication.getInstance().getPlatform().getSp();
    }

    public synchronized void initAndStart() {
        // Datagrams longer than 100 bytes are cut to their first 100 bytes.
        byte[] message = new byte[100];
        DatagramPacket datagramPacket;

        try {
            //创建一个UdpServerSocket对象,因为是服务器端,监听端口为UDP_CALL_SERVER_PORT
            if (datagramSocket == null) {
                datagramSocket = new DatagramSocket(UDP_CALL_SERVER_PORT);
                datagramSocket.setBroadcast(true);
            }
            datagramPacket = new DatagramPacket(message, message.length);
            while (!isThreadDisable) {
                try {
                    lock.acquire();
                    if(datagramSocket == null){
                        return;
                    }
                    // The full buffer length is restored before every receive, because receive
                    // shrinks it to the size of the last datagram.
                    datagramPacket.setLength(message.length);
                    datagramSocket.receive(datagramPacket);
                    String strMsg = new String(datagramPacket.getData(), 0, datagramPacket.getLength()).trim();
                    //将消息打印到控制台上面
                    Log.e("UdpServer", "收到消息 " + strMsg);
                    checkIpValid(strMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.release();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 验证收到的IP是否合法
     * @param message 消息
     */
    private void checkIpValid(String message){
        // Replies are ignored while no login is stored.
        if(!ShareHelper.isLogin(sp)){
            return;
        }
        // Expects exactly four '#'-separated fields: the first starting with server_ip, the second
        // holding the IP, and the fourth holding an entity id that must equal the stored one. The
        // third field is not read. For example, server_ip#X#Y#E reports X only when the stored
        // entity id is E.
        if(message.startsWith("server_ip")&&listener!= null){
            String[] messages = message.split("#");
            if(messages.length == 4&&ShareHelper.getEntityId(sp).equals(messages[3])){
                listener.onGetServerIp(messages[1]);
            }
        }
    }

    public boolean isConnect(){
        return (datagramSocket!=null&&!datagramSocket.isClosed());
    }

    public void disconnect(){
        try {
            datagramSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            datagramSocket = null;
        }
    }

    public interface OnGetServerIpListener{
        void onGetServerIp(String serverIp);
    }
}
