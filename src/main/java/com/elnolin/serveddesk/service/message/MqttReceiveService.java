/*
 * Runs as a background Android service that keeps one MQTT subscription alive and turns incoming
 * messages into app actions. onCreate derives the topic, client id and signed password from login
 * state and platform, starts a handler thread for the blocking connect calls, and starts a
 * single-thread loop that checks the connection every 10 s and reconnects when it is down. A lost
 * connection reported by Paho and a ReConnectMqttEvent from EventBus both rebuild the client.
 * messageArrived posts events or hands queue messages on, gated by MsgLockUtils, and onDestroy
 * stops the loop, the handler thread and the client.
 */
package com.elnolin.serveddesk.service.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.ralsalor.mobile.config.security.SecurityConfig;
import com.ralsalor.mobile.util.JsonMapper;
import com.elnolin.crypto.MacSignature;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.MqttConstants;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.event.LogonEvent;
import com.elnolin.serveddesk.event.NotifyGetServedListEvent;
import com.elnolin.serveddesk.event.ReConnectMqttEvent;
import com.elnolin.serveddesk.model.QueuePushMessageVo;
import com.elnolin.serveddesk.utils.MsgLockUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The service is its own MqttCallback, so every new client registers this instance for arrivals
 * and lost-connection notices.
 */
public class MqttReceiveService extends Service implements  MqttCallback{
    public final static String DEBUG_TAG = "MqttReceiveService";
    private static final String ACTION_START = DEBUG_TAG + ".START";

    /**
     * Replaced on every reconnect; reConnect nulls it after closing so connect always builds a
     * fresh one.
     */
    private MqttClient mClient; // our client object - instantiated during connect
    /**
     * In-memory only, so in-flight state lasts only while the service lives; every client instance
     * shares this one store.
     */
    private MemoryPersistence mDataStore; // we instantiate this as our mqtt
    // persistence layer
    private MqttConnectOptions mOpts;
    /**
     * Null marks that the topic and device id must be recomputed; connect returns at once while it
     * is null.
     */
    private String current_topic = null;
    /**
     * Client id handed to the MqttClient constructor, built by initMDeviceId.
     */
    private String mDeviceId = null;
    private Platform mPlatform;
    private ScheduledExecutorService executorService = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before initCurrentTopic and initMDeviceId, which branch on
        // mPlatform.isServed() when logged in.
        mPlatform = ServedApplication.getInstance().getPlatform();
        initCurrentTopic();
        initMDeviceId();

        // Blocking connect and subscribe calls run on this thread, so a reconnect triggered from
        // the main thread does not block it.
        HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
        thread.start();
        mConnHandler = new Handler(thread.getLooper());
        mDataStore = new MemoryPersistence();
        try {
            // The password is a MAC signature of the client id prefix from getCid; since that
            // prefix depends on login state, initPassword recomputes it later.
            String signature =
                MacSignature.macSignature(getCid(), SecurityConfig.getMqttSecret());
            mOpts = new MqttConnectOptions();
            // Mqtt 版本，这里使用3.1.1
            mOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            //设置用户名
            mOpts.setUserName(SecurityConfig.getMqttAccess());
            String[] serverURIs = {getBroker()};
            mOpts.setServerURIs(serverURIs);
            //签名
            mOpts.setPassword(signature.toCharArray());
            //设置连接超时时间
            mOpts.setConnectionTimeout(10);
            //设置心跳时间  定时检测是否连接正常
            mOpts.setKeepAliveInterval(20);
            // With clean session off, the broker keeps this client id's subscriptions and queued
            // QoS 1 messages across reconnects.
            mOpts.setCleanSession(MqttConstants.MQTT_CLEAN_SESSION);

        } catch (NoSuchAlgorithmException e) {
            // The signature is computed before mOpts is created, so on failure mOpts stays null
            // and connect skips the connect call.
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Each pass sleeps first, so the first connection attempt comes about 10 s after onCreate
        // unless a ReConnectMqttEvent arrives sooner.
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                while (true) {
                    try {
                        Thread.sleep(MqttConstants.SLEEP_TIME);
                        if (current_topic == null) {
                            initCurrentTopic();
                            initMDeviceId();
                        }
                        // A null client also counts as not connected, so the first pass creates
                        // the client.
                        if (!isConnected()) {
                            reConnect();
                        }
                    } catch (InterruptedException e) {
                        // onDestroy's shutdownNow: the loop ends.
                        return;
                    }

                }
            }
        });

        EventBus.getDefault().register(this);
    }


    /**
     * Logged in on the served platform or not logged in at all gives the plain prefix; logged in
     * on any other platform gives the queue prefix.
     */
    private String getCid() {
        String cid = null;
        SharedPreferences
            sp = ShareHelper.getSp(this);
        if (ShareHelper.isLogin(sp)) {
            if (mPlatform.isServed()) {
                cid = MqttConstants.getClientCid();
            } else {
                cid = MqttConstants.getClientCidQueue();
            }
        } else {
            cid = MqttConstants.getClientCid();
        }
        return cid;
    }


    /**
     * Branches exactly like getCid, so the topic and the client id prefix always match in kind.
     */
    private String getTopic() {
        String topic = null;
        SharedPreferences
            sp = ShareHelper.getSp(this);
        if (ShareHelper.isLogin(sp)) {
            if (mPlatform.isServed()) {
                topic = MqttConstants.getTopicReceive();
            } else {
                topic = MqttConstants.getTopicReceiveQueue();
            }
        } else {
            topic = MqttConstants.getTopicReceive();
        }
        return topic;
    }

    private String getBroker() {
       return MqttConstants.getMqttBroker();
    }


    private void initCurrentTopic() {
        //如果已经登录了，就关注某个topic， 只要收到消息，那就获取数据
        current_topic = getTopic();
    }

    private void initMDeviceId() {
        SharedPreferences
            sp = ShareHelper.getSp(this);
        if (ShareHelper.isLogin(sp)) {
            if (mPlatform.isServed()) {
                // 客户端id：应用ID@@@NB_商家ID_设备ID
                mDeviceId = String.format(MqttConstants.DEVICEID_FORMAT, getCid(), ShareHelper.getEntityId(sp), ShareHelper.getDeviceId(sp));
            } else {
                mDeviceId = String.format(MqttConstants.DEVICEID_FORMAT, getCid(), ShareHelper.getEntityId(sp), "FireCall");
            }
        } else {
            mDeviceId = String.format(MqttConstants.DEVICEID_FORMAT_UNLOGIN, getCid(), ShareHelper.getDeviceId(sp), "ServedDesk");
        }
    }

    /**
     * On a signing error the previously set password stays in mOpts.
     */
    private void initPassword() {
        String signature ="";
        try {
            signature = MacSignature.macSignature(getCid(), SecurityConfig.getMqttSecret());
            mOpts.setPassword(signature.toCharArray());

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    /**
     * Clearing the topic first makes the check below always recompute topic, device id and
     * password, since login state may have changed.
     */
    private void getConnect() {
        current_topic = null;
        disconnect();
        if (current_topic == null) {
            initCurrentTopic();
            initMDeviceId();
            initPassword();
        }
        // The client was just disconnected and closed, so this always leads to reConnect.
        if (!isConnected()) {
            reConnect();
        }

    }


    /**
     * onCreate runs only on the first start; later calls reach an already running service.
     */
    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, MqttReceiveService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }


    /**
     * Disconnects only a connected client but always closes an existing one; errors are only
     * logged so callers go on to build a new client.
     */
    private void disconnect() {
        try {
            if (mClient != null && mClient.isConnected()) {
                mClient.disconnect();
            }
            if (mClient != null) {
                mClient.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the client on the caller's thread but posts the connect to the handler thread, so it
     * returns before the connection exists; the loop's isConnected check stays false until the
     * posted task finishes.
     */
    private synchronized void connect() {
        if (current_topic == null) {
            return;
        }
        try {
            mClient = new MqttClient(getBroker(), mDeviceId, mDataStore);

            mConnHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mClient != null) {
                            mClient.setCallback(MqttReceiveService.this);
                            if (current_topic != null) {
                                // The will must be set before connect because the options are read
                                // then; the broker publishes "close" on the same topic at QoS 0,
                                // not retained, if the connection drops without a clean
                                // disconnect.
                                mOpts.setWill(current_topic, "close".getBytes(), MqttConstants.MQTT_QOS_0, false);//close
                            }
                            if (mOpts != null) {
                                mClient.connect(mOpts);
                            }
                            if (current_topic != null && mClient != null) {
                                // Paho pairs the arrays by index, so the topic and QoS arrays must
                                // have the same length.
                                String [] topics = {current_topic,current_topic};
                                mClient.subscribe(topics, new int[]{MqttConstants.MQTT_QOS_1, MqttConstants.MQTT_QOS_1});
                            }
                            Log.i("MQTT", "Successfully connected and subscribed starting keep alives");

                        }

                    } catch (Exception e) {
                        // Failures are only logged; isConnected stays false, so the loop retries
                        // after its next sleep.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs only when a client exists but is disconnected; a null client is simply reported as not
     * connected.
     */
    private boolean isConnected() {
        if (mClient != null && !mClient.isConnected()) {
            Log.i(DEBUG_TAG, "Mismatch between what we think is connected and what is connected");
        }
        return (mClient != null && mClient.isConnected());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    private static final String MQTT_THREAD_NAME = "MqttReceiveService[" + DEBUG_TAG + "]";
    private Handler mConnHandler;

    @Override
    public void connectionLost(Throwable throwable) {
        throwable.printStackTrace();

        // We probably lost our connection
        initCurrentTopic();
        initMDeviceId();
        reConnect();
    }

    /**
     * The old client is closed before being replaced, because the new one reuses the same
     * mDeviceId and mDataStore.
     */
    private void reConnect() {
        Log.i("MQTT", "MqttReceiveService cy====== connectionLost");
        disconnect();
        mClient = null;
        connect();
    }

    @Override
    public synchronized void messageArrived(String topic, MqttMessage mqttMessage) {
        SharedPreferences  sp = ShareHelper.getSp(this);
        try {
            // The payload bytes are decoded with the platform default charset.
            String message = new String(mqttMessage.getPayload());
            Log.i(DEBUG_TAG, "--- messageArrived --- " + message);
            if (ShareHelper.isLogin(sp)) {
                // When the lock is already held the message is dropped; it is taken before
                // dispatch and is not released anywhere in this class.
                if (!MsgLockUtils.isMqttOrJPushLock()) {
                    MsgLockUtils.lockMqttOrJPushGetMsg();
                    if (mPlatform.isServed()) {
                        EventBus.getDefault().post(new NotifyGetServedListEvent());
                    } else {
                        // A payload that is not valid JSON for QueuePushMessageVo throws and is
                        // caught below, so nothing is dispatched.
                        QueuePushMessageVo queuePushMessageVo = JsonMapper.fromJson(message, QueuePushMessageVo.class);
                        //处理排队业务push
                        ServedApplication.getInstance().processQueueMessage(queuePushMessageVo);
                    }
                }
            } else {
                if (!MsgLockUtils.isMqttOrJPushLock()) {
                    // When logged out, a non-served platform triggers logon on any message, while
                    // the served platform does so only if saveLoginStatus accepts the payload, and
                    // takes the lock only then so later messages still get through.
                    if(!mPlatform.isServed()){
                        MsgLockUtils.lockMqttOrJPushGetMsg();
                        EventBus.getDefault().post(new LogonEvent());
                    }else {
                        if(ServedApplication.getInstance().saveLoginStatus(mPlatform.getSp(),message)){
                            MsgLockUtils.lockMqttOrJPushGetMsg();
                            EventBus.getDefault().post(new LogonEvent());
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        System.out.println(System.currentTimeMillis());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdownNow interrupts the loop's sleep, which makes the loop return.
            executorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        // Quitting the looper ends the handler thread, and any connect task still queued there
        // never runs.
        mConnHandler.getLooper().quit();
        disconnect();

    }


    /*******************************************EventBus******************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReConnectMqttEvent(ReConnectMqttEvent reConnectMqttEvent) {
        // Runs on the main thread, but only the disconnect and client construction happen here;
        // the connection itself is made on the handler thread.
        getConnect();
        // Logs the client id just rebuilt for the new login state.
        Log.i(DEBUG_TAG, "--- onReConnectMqttEvent -cid- " + mDeviceId);
    }

}
