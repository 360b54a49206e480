/*
 * Handles one xSocket client connection to the queue server. Incoming data is split into CRLF
 * lines: heartbeats refresh a timestamp, and JSON envelopes are routed by type code to handlers
 * that update Platform or post EventBus events. Outgoing text goes through an unbounded queue that
 * a dedicated writer thread drains, so send never blocks on the network. onConnect and
 * onDisconnect set and clear the shared serverConnection field that the writer reads. isConnected
 * combines the connect flag with a 60 second heartbeat timeout. destroy interrupts the writer, and
 * a later send starts a new one.
 */
package com.elnolin.serveddesk.service.message;

import android.util.Log;

import com.ralsalor.mobile.util.JavaTypeToken;
import com.ralsalor.mobile.util.JsonMapper;
import com.elnolin.serveddesk.ISocketSender;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.event.InitSoundPoolEvent;
import com.elnolin.serveddesk.event.NotifyBroadcastEvent;
import com.elnolin.serveddesk.event.NotifyLoginStatusEvent;
import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.event.ReceivedQueueSeatListEvent;
import com.elnolin.serveddesk.event.TcpConnectedEvent;
import com.elnolin.serveddesk.event.TcpDisConnectedEvent;
import com.elnolin.serveddesk.model.LoginStatusVo;
import com.elnolin.serveddesk.model.QueueSeat;
import com.elnolin.serveddesk.model.socketmessage.BroadcastCodeVo;
import com.elnolin.serveddesk.model.socketmessage.FireQueueVo;
import com.elnolin.serveddesk.model.socketmessage.ModeVo;
import com.elnolin.serveddesk.model.socketmessage.QueueCodeVo;
import com.elnolin.serveddesk.model.socketmessage.SocketMessageVo;
import com.elnolin.serveddesk.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.BufferUnderflowException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.xsocket.IDestroyable;
import org.xsocket.connection.IConnectHandler;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.INonBlockingConnection;

class SocketClientHandler implements IDataHandler, IDisconnectHandler, IConnectHandler, IDestroyable,ISocketSender {

    private Platform platform;
    private       boolean isConnected;
    /**
     * Longest allowed gap between heartbeats before isConnected reports false: 60 * 1000 = 60000
     * ms.
     */
    private final static long timeoutMillis = 60 * 1000;
    /**
     * Time of the last heartbeat or connect, in System.currentTimeMillis. It stays 0 until the
     * first connect, and while it is 0 the timeout check is skipped.
     */
    private long lastHeartTime;


    /**
     * 保存要发送给服务器的消息
     */
    private BlockingQueue<String>   messageQueue      = null;
    private Thread                  writeThread;
    /**
     * Set in onConnect and cleared in onDisconnect, both xSocket callbacks, and read by the writer
     * thread on every message.
     */
    private INonBlockingConnection  serverConnection;
    private final static String TAG = "SocketClientHandler";

    SocketClientHandler(Platform platform) {
        this.platform       = platform;
        messageQueue        = new LinkedBlockingQueue<String>();
        //用一个单独的线程处理写数据,避免写阻塞影响读
        initWriteThread();
    }

    private void initWriteThread() {
        writeThread         = new Thread(new Runnable() {
            @Override
            public void run() {

                // take() blocks until the next message arrives. An interrupt while waiting ends
                // the thread, which is how destroy stops it.
                while (true) {
                    String message;
                    try {
                        message = messageQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (serverConnection == null) {
                        // The message has already been removed from the queue, so anything taken
                        // while disconnected is dropped, not sent after reconnecting.
                        continue;
                    }
                    // Each message is framed with CRLF, the same delimiter onData uses to split
                    // the server's lines.
                    message += "\r\n";
                    try {
                        if (serverConnection.isOpen()) {
                            Log.e(TAG, "服务端信息:" + serverConnection);
                            serverConnection.write(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        writeThread.start();
    }

    @Override
    public boolean onData(final INonBlockingConnection nbc)
            throws IOException, BufferUnderflowException {
        // Consumes one CRLF-terminated line. Exceptions from the read, such as
        // BufferUnderflowException, propagate to xSocket. A blank line is ignored but still
        // returns true.
        String res = nbc.readStringByDelimiter("\r\n").trim();
        if(StringUtils.isBlank(res)){
            return true;
        }
        Log.e(TAG, "====================================================================");
        // A heartbeat line only refreshes lastHeartTime, which keeps isConnected true. It is not
        // parsed as JSON.
        if ("_queue_heart".equals(res)) {
            Log.e(TAG, "|心跳消息：" + res);
            Log.e(TAG, "====================================================================");
            lastHeartTime = System.currentTimeMillis();
        } else {
            Log.e(TAG, "|收到消息体：" + res);
            SocketMessageVo socketMessageVo = null;
            try {
                socketMessageVo = JsonMapper.fromJson(res,SocketMessageVo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A line that fails to parse is logged and dropped.
            if(socketMessageVo == null){
                return true;
            }
            int type = socketMessageVo.getType();
            //登录状态消息(205)不需要验证entityId，其余消息才需要验证entityId
            if(205 != type){
                String messageEntityId = socketMessageVo.getEntityId();
                String localEntityId = ShareHelper.getEntityId(ShareHelper.getSp(ServedApplication.getInstance()));
                if(!StringUtils.isBlank(messageEntityId)&&!StringUtils.isEmpty(localEntityId)&&!messageEntityId.equals(localEntityId)){
                    return true;
                }
            }
            // 201 sets the mode, 202 a broadcast, 203 a queue code, 204 the seat list, 205 the
            // login status and 206 the queue version code. Any other type reaches no case and does
            // nothing.
            switch (type) {
                case 201:
                    processOnlineMode(socketMessageVo.getData());
                    break;
                case 202:
                    processBroadcast(socketMessageVo.getData());
                    break;
                case 203:
                    processQueueCode(socketMessageVo.getData());
                    break;
                case 204:
                    processQueueSeatList(socketMessageVo.getData());
                    break;
                case 205:
                    processLoginStatus(socketMessageVo.getData());
                    break;
                case 206:
                    processQueueCallData(socketMessageVo.getData());
                    break;
            }
            Log.e(TAG, "====================================================================");
        }
        return true;
    }

    /**
     * 通知更新火排队
     * @param message
     */
    private void processQueueCallData(String message) {
        Log.e(TAG,"|processQueueCallData -- 通知更新火排队数据");
        FireQueueVo fireQueueVo = null;
        try {
            fireQueueVo = JsonMapper.fromJson(message, FireQueueVo.class);
            if(fireQueueVo!=null){
                // Only the version code is stored on Platform; no event is posted for this type.
                platform.setFireQueueVersionCode(fireQueueVo.getVersionCode());
            }else{
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知更新当前桌位类型列表
     * @param message
     */
    private void processQueueSeatList(final String message) {
        Log.e(TAG,"|processQueueSeatList -- 通知更新当前桌位类型列表");
        try {
            // The anonymous JavaTypeToken subclass captures the generic List<QueueSeat> type, so
            // the parser can build typed elements. If parsing fails, the exception is logged and
            // no event is posted.
            Type type = new JavaTypeToken<List<QueueSeat>>(){}.getType();
            List<QueueSeat> seatList = JsonMapper.fromJson(message.getBytes(),type);
            ReceivedQueueSeatListEvent receivedQueueSeatListEvent = new ReceivedQueueSeatListEvent();
            receivedQueueSeatListEvent.setQueueSeatList(seatList);
            EventBus.getDefault().post(receivedQueueSeatListEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知更新当前登录状态
     * @param message
     */
    private void processLoginStatus(final String message) {
        Log.e(TAG,"|processLoginStatus -- 通知更新当前登录状态");
        LoginStatusVo loginStatusVo = null;
        try {
            loginStatusVo = JsonMapper.fromJson( message,LoginStatusVo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(loginStatusVo != null){
            NotifyLoginStatusEvent notifyLoginStatusEvent = new NotifyLoginStatusEvent();
            notifyLoginStatusEvent.setEntityId(loginStatusVo.getEntityId());
            notifyLoginStatusEvent.setShopName(loginStatusVo.getShopName());
            notifyLoginStatusEvent.setSessionId(loginStatusVo.getSessionId());
            notifyLoginStatusEvent.setMemberId(loginStatusVo.getMemberId());
            EventBus.getDefault().post(notifyLoginStatusEvent);
        }else{
            return;
        }
    }

    /**
     * 通知播放排队单号
     * @param message
     */
    private void processQueueCode(final String message) {
        Log.e(TAG,"|processQueueCode -- 通知播放排队单号");
        QueueCodeVo queueCodeVo = null;
        try {
            queueCodeVo = JsonMapper.fromJson( message,QueueCodeVo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(queueCodeVo != null){
            // An openPreAudio of 1 turns the pre-announcement flag on, and any other value turns
            // it off. The raw value is also saved under a key prefixed by the stored entity id.
            platform.setPlayPreAudio(queueCodeVo.getOpenPreAudio()==1);
            ShareHelper.setIntValue(platform.getSp(),
                    String.format("%s_call_voice_open_voice_pre",ShareHelper.getEntityId(platform.getSp())),
                    queueCodeVo.getOpenPreAudio());
            // Only a changed speed is saved and posts InitSoundPoolEvent, so repeated messages at
            // the same speed do not rebuild the sound pool.
            if(platform.getVoiceSpeed()!=queueCodeVo.getVoiceSpeed()){
                platform.setVoiceSpeed(queueCodeVo.getVoiceSpeed());
                ShareHelper.setIntValue(platform.getSp(),String.format("%s_call_voice_play_speed",
                        ShareHelper.getEntityId(platform.getSp())),queueCodeVo.getVoiceSpeed());
                EventBus.getDefault().post(new InitSoundPoolEvent());
            }

            // The queue code event is posted for every parsed message, whether or not the settings
            // above changed.
            NotifyQueueCodeEvent notifyQueueCodeEvent = new NotifyQueueCodeEvent();
            notifyQueueCodeEvent.setQueueCode(queueCodeVo.getQueueCode());
            notifyQueueCodeEvent.setSeatTypeCode(queueCodeVo.getSeatTypeCode());
            EventBus.getDefault().post(notifyQueueCodeEvent);
        }else{
            return;
        }
    }

    /**
     * 通知播放广播
     * @param message
     */
    private void processBroadcast(final String message) {
        Log.e(TAG,"|processBroadcast -- 通知播放广播");
        BroadcastCodeVo broadcastCodeVo = null;
        try {
            broadcastCodeVo = JsonMapper.fromJson(message,BroadcastCodeVo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(broadcastCodeVo != null){
            NotifyBroadcastEvent event = new NotifyBroadcastEvent();
            event.setBroadcastCode(broadcastCodeVo.getBroadcastCode());
            EventBus.getDefault().post(event);
        }else{
            return;
        }
    }

    /**
     * 处理在线模式
     * @param message
     */
    private void processOnlineMode(final String message) {
        Log.e(TAG,"|processOnlineMode -- 更新当前模式");
        ModeVo modeVo = null;
        try {
            modeVo = JsonMapper.fromJson(message,ModeVo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(modeVo != null){
            int mode = modeVo.getMode();
            platform.setMode(mode);
        }else{
            return;
        }
    }


    @Override
    public boolean onConnect(final INonBlockingConnection nbc)
            throws IOException, BufferUnderflowException {
        Log.e(TAG, "|onSocketConnected");
        isConnected = true;
        // Starting the heartbeat clock at connect gives the server 60000 ms to send its first
        // heartbeat before isConnected times out.
        lastHeartTime = System.currentTimeMillis();
        // The connection is published before the mode request is queued. The writer drops messages
        // it takes while serverConnection is null, so the reverse order could lose this request.
        this.serverConnection = nbc;
        //发送获取当前模式的消息
        send("_queue_get_mode");
        EventBus.getDefault().post(new TcpConnectedEvent());
        return true;
    }



    @Override
    public boolean onDisconnect(final INonBlockingConnection connection)
            throws IOException {
        Log.e(TAG, "onSocketDisConnected -- " + connection);
        isConnected = false;
        // From here until the next onConnect, the writer drops every message it takes.
        serverConnection = null;
        EventBus.getDefault().post(new TcpDisConnectedEvent());
        return true;
    }

    boolean isConnected() {
        // Returns false once more than 60000 ms have passed since the last heartbeat, even if
        // onDisconnect never ran. For example, a heartbeat at t and a check at t + 61000 give
        // false, which lets monitorConnection reconnect.
        if (lastHeartTime != 0) {
            if ((System.currentTimeMillis() - lastHeartTime) > timeoutMillis) {
                return false;
            }
        }
        return isConnected;
    }

    void reset() {
        // Clears only the flag. lastHeartTime and serverConnection stay as they were until the
        // next connect or disconnect.
        isConnected = false;
    }


    @Override
    public void destroy() {
        Log.e(TAG, "客户端销毁");
        if (writeThread != null) {
            // The writer exits at its next take(), so a write already in progress finishes first.
            writeThread.interrupt();
        }
    }

    /**
     * 将消息放入发送队列，由写线程发送；写线程不存在或已结束时重新创建
     *
     * @param message
     */
    @Override
    public synchronized void send(String message) {
        // Restarts the writer after destroy or after it has ended, so the handler stays usable.
        // synchronized keeps concurrent senders from starting two writers.
        if (writeThread == null || !writeThread.isAlive()) {
            initWriteThread();
        }
        if (message != null) {
            Log.e(TAG, "向火排队发送消息：" + message);
            // A LinkedBlockingQueue built with no capacity refuses an offer only once
            // Integer.MAX_VALUE items are waiting. In that case every pending message is
            // discarded.
            if (!messageQueue.offer(message)) {
                messageQueue.clear();
            }
        }
    }
}
