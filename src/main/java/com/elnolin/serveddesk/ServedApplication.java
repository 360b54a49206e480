/*
 * Sets up process-wide services when the app starts, and routes incoming push messages to the rest
 * of the app. onCreate runs in a set order: mPlatform is created before any init step because most
 * of them read preferences through mPlatform.getSp(), and initPlatform loads the saved server IP
 * before startSocketConnectionMonitor reads it. The LAN socket monitor and the UDP discovery loop
 * run only while the "call_ip_connect_switch" preference is 0, and disconnectIP / openIPConnection
 * toggle it. The push connection is started by registMes and kept alive by a 5-second watchdog.
 * processQueueMessage drops repeated messages by uuid against a short history and reposts the
 * parsed payloads on the default EventBus.
 */
package com.elnolin.serveddesk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralsalor.mobile.config.security.SecurityConfig;
import com.ralsalor.mobile.network.RequestInterceptor;
import com.ralsalor.mobile.network.RequestModel;
import com.ralsalor.mobile.network.service.NetworkConfig;
import com.ralsalor.mobile.network.service.NetworkService;
import com.ralsalor.mobile.util.JavaTypeToken;
import com.ralsalor.mobile.util.JsonMapper;
import com.ralsalor.sdk.sign.SignGenerator;
import com.ralsalor.sdk.util.MD5Util;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.elnolin.missile.MissileConsoles;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.config.CommonConstants;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.config.ServedAPi;
import com.elnolin.serveddesk.config.ServedBuildConfig;
import com.elnolin.serveddesk.event.BroadcastPlayRuleChangeEvent;
import com.elnolin.serveddesk.event.MemberMarketingEvent;
import com.elnolin.serveddesk.event.NotifyBroadcastEvent;
import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.event.SettingUpdateEvent;
import com.elnolin.serveddesk.model.LoginStatusVo;
import com.elnolin.serveddesk.model.MemberMarketingActivityVO;
import com.elnolin.serveddesk.model.QueuePushMessageVo;
import com.elnolin.serveddesk.model.QueueSettingChangeMsg;
import com.elnolin.serveddesk.model.setting.BroadcastPlayRuleVo;
import com.elnolin.serveddesk.network.JacksonConverter;
import com.elnolin.serveddesk.service.message.MqttReceiveService;
import com.elnolin.serveddesk.service.message.SocketConnectionMonitor;
import com.elnolin.serveddesk.service.message.UdpSender;
import com.elnolin.serveddesk.service.message.UdpServer;
import com.elnolin.serveddesk.utils.ContextUtils;
import com.elnolin.serveddesk.utils.CrashUtils;
import com.elnolin.serveddesk.utils.DeviceUtils;
import com.elnolin.serveddesk.utils.EmptyUtils;
import com.elnolin.serveddesk.utils.NetWorkUtils;
import com.elnolin.serveddesk.utils.SPUtils;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.utils.ToastUtils;
import com.elnolin.serveddesk.utils.XGPushUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class ServedApplication extends Application {

    /**
     * Flags saved under the "language" preference and matched in switchLanguage; an unrecognised
     * flag leaves the locale unchanged but is still saved.
     */
    private static final String LANGUAGE_SIMPLIFIED_CHINESE = "LANGUAGE_SIMPLIFIED_CHINESE";
    private static final String LANGUAGE_TRADITIONAL_CHINESE = "LANGUAGE_TRADITIONAL_CHINESE";
    private static final String LANGUAGE_ENGLISH = "LANGUAGE_ENGLISH";
    private static final String LANGUAGE_THAILAND = "LANGUAGE_THAILAND";

    private Platform mPlatform;
    /**
     * Assigned in onCreate, so getInstance returns null before the application is created.
     */
    private static ServedApplication sInstance;
    private int mVersionCode;
    private String mVersionName;
    /**
     * Recent push message uuids used by isMsgProcessed; addMessageId keeps the list at most 51
     * entries long.
     */
    private LinkedList<String> mMessageIds = new LinkedList<>();

    /**
     * Created in onCreate on the main thread; it runs the UdpServerMonitor loop. The separate
     * handler field below is created in registMes and runs the push watchdog.
     */
    private Handler mHandler;
    private SocketConnectionMonitor mSocketMonitor;
    /**
     * Ensures only one monitor thread is started; disconnectSocket sets it back to false so the
     * monitor can be started again.
     */
    private boolean mSocketInitFinished = false;
    private Thread mMonitorThread;
    private WifiManager wifiManager;
    private UdpServerMonitor mUdpServerMonitor;
    private UdpServer udpServer;
    private UdpSender udpSender;
    private Handler handler;
    /**
     * Used as the push user id and inside the push account string; registMes derives it once from
     * an MD5 of the Android ID plus the device id unless setTcpKey already set it.
     */
    private String tcpKey;
    /**
     * Last push account registered by initXG; unRegistMes deletes this account.
     */
    private String account;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because the request interceptors and helpers reach this
        // instance through getInstance.
        sInstance = this;
        // Must exist before the init steps below, since they read preferences through
        // mPlatform.getSp().
        mPlatform = new Platform(this);
        mHandler = new Handler();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        UMengUtils.initUMeng(this);
        initUtils();
        /*初始化ids*/
        initDeviceId();
        /*初始化版本名称*/
        initVersionName();
        /*初始化网络*/
        initNetwork();
        /*平台初始化*/
        initPlatform();
        /*初始化并发送UDP消息(局域网消息)*/
        initAndSendUdpMessage();
        // Placed after initPlatform so the monitor is built with the stored server IP; it does
        // nothing while the IP switch is off.
        startSocketConnectionMonitor();
        /*开启MQTT接收服务*/
        MqttReceiveService.actionStart(this);
        // Release builds get crash reporting; every other build type installs LeakCanary instead.
        if (BuildConfig.BUILD_TYPE.equals("release")) {
            /*初始化bugly*/
            initBugLy();
        } else {
            /*初始化内存泄漏万能库*/
            initLeakCanary();
        }
        SecurityConfig.assertIfIllegal(this);

        // Falls back to simplified Chinese when no flag is saved; switchLanguage writes the flag
        // back.
        String language = (String) SPUtils.get(ServedApplication.this, "language", ServedApplication.LANGUAGE_SIMPLIFIED_CHINESE);
        switchLanguage(language);

        Log.i("TAG", "onCreate: >>>>>>>>>>>>>重新开始");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
        // secondary dex files loadable for all of onCreate.
        MultiDex.install(this);
    }

    /*信鸽通信*/
    private void initXG() {
        // The account is entityId@tcpKey@appKey. For example, entity "abc" and tcpKey "k1" give
        // "abc@k1@" plus the app key. A missing entity id is replaced by "00000000", the same
        // value startMissilePush uses.
        String entityId = ShareHelper.getEntityId(mPlatform.getSp());
        account = (EmptyUtils.isEmpty(entityId) ? "00000000" : entityId) + "@" + tcpKey + "@"
                + CommonConstants.getMissileAppKey();

        XGPushUtils.initXG(this.getApplicationContext(), account);
    }

    private void initLeakCanary() {
        // LeakCanary runs its heap analysis in a separate process that also creates this
        // Application, so installation is skipped there.
        if (LeakCanary.isInAnalyzerProcess(sInstance)) {
            return;
        }
        LeakCanary.install(sInstance);
    }

    /**
     * 注册推送：开启长连接推送并定时检查连接状态，同时注册信鸽
     */
    public void registMes() {
        // Does nothing offline. Otherwise it fills tcpKey if empty, starts push, schedules the
        // 5-second watchdog, and registers the push account, in that order so initXG sees the key.
        if (!NetWorkUtils.isNetworkActive(this)) {
            return;
        }
        if (EmptyUtils.isEmpty(tcpKey)) {
            tcpKey = MD5Util.encode(DeviceUtils.getAndroidID() + DeviceUtils.getDeviceId(getApplicationContext()));
        }
        startMissilePush();
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(runnable, 5 * 1000);
        initXG();
    }

    /**
     * Watchdog that reposts itself every 5 seconds whatever happens. With no network it shuts the
     * console down unless it is already IDLE; with a network it restarts push unless it is already
     * LAUNCHED. Only removeCallbacks in unRegistMes stops it.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!NetWorkUtils.isNetworkActive(ServedApplication.this)) {
                if (MissileConsoles.instance().getConsoleStatus() != MissileConsoles.ConsoleStatus.IDLE) {
                    MissileConsoles.instance().shutDown();
                }
            } else {
                if (MissileConsoles.instance().getConsoleStatus() != MissileConsoles.ConsoleStatus.LAUNCHED) {
                    startMissilePush();
                }
            }
            handler.postDelayed(runnable, 5 * 1000);

        }
    };

    /**
     * Reverses registMes: shuts the console down, stops the watchdog, and deletes the push account
     * if one was registered. The account field keeps its value afterwards.
     */
    public void unRegistMes() {
        if (MissileConsoles.instance().getConsoleStatus() != MissileConsoles.ConsoleStatus.IDLE) {
            MissileConsoles.instance().shutDown();
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (EmptyUtils.isNotEmpty(account)) {
            XGPushManager.delAccount(getApplicationContext(), account, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Log.i("xg", "unRegistMes suc<<<<<<<<<<<");
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    Log.i("xg", "unRegistMes fail<<<<<<<<<<<");
                }
            });
        }
    }

    /*开启长连接*/
    public void startMissilePush() {
        // The userId is whatever tcpKey holds at the time; it stays null until registMes or
        // setTcpKey sets it.
        String entityId = ShareHelper.getEntityId(mPlatform.getSp());
        entityId = EmptyUtils.isEmpty(entityId) ? "00000000" : entityId;
        MissileConsoles.instance().prepare(new MissileConsoles.Config()
                .entityId(entityId)
                .userId(tcpKey)
                .missileKey(CommonConstants.getMissileAppKey())
                .missileSecret(CommonConstants.getMissileAppSecret())
                .version(getVersionName())
                .packageName(getPackageName())
                .serverName(ServedAPi.getMissleApi())
                .serverPort(ServedAPi.getMisslePort())
                .context(getApplicationContext())
        );
        MissileConsoles.instance().startPush();
    }

    public void sendMsg(String msg) {
        // Escapes double quotes before sending; for example {"type":1} is sent as {\"type\":1}.
        String content = msg.replace("\"", "\\\"");
        Log.d("nettyMsg", content);
        MissileConsoles.instance().sendMessage(content);
    }

    /**
     * Sends an otherwise empty message of type 4 in its toString form; sendDanMuOfflineMsg below
     * does the same with type 5.
     */
    public void sendDanMuOnlineMsg() {
        QueuePushMessageVo messageVo = new QueuePushMessageVo();
        short type = 4;
        messageVo.setType(type);
        sendMsg(messageVo.toString());
    }

    public void sendDanMuOfflineMsg() {
        QueuePushMessageVo messageVo = new QueuePushMessageVo();
        short type = 5;
        messageVo.setType(type);
        sendMsg(messageVo.toString());
    }

    /*初始化网络*/
    private void initNetwork() {
        // Automatic signing is turned off because apiParamsInterceptor adds the sign parameter
        // itself. The interceptors are passed with the session one first.
        NetworkService.init(NetworkConfig.builder()
                .setAppSecret(SecurityConfig.getAppSecret())
                .setDebugMode(ServedBuildConfig.DEBUG)
                .setJsonConverter(new JacksonConverter())
                .setRequestInterceptors(sessionInterceptor, apiParamsInterceptor)
                .trustAllCerts(false)
                .setSignAutomatic(false)
                .build());
    }

    private void initUtils() {
        ContextUtils.init(this);
        CrashUtils.getInstance().init();
    }

    /*平台初始化*/
    private void initPlatform() {
        // Copies stored settings into mPlatform: server IP, voice speed, pre-audio flag and the
        // two call view template flags.
        initServedIp();
        initVoiceSpeed();
        initOpenPre();
        mPlatform.setPlayVideoFullScreen(AppSetting.CallViewTemplate.getCallViewTemplateSetting(this).getPlayVideoFullScreen());
        mPlatform.setIsPlayCallVoice(AppSetting.CallViewTemplate.getCallViewTemplateSetting(this).getIsPlayCallVoice());
    }

    /*是否提前播放语音*/
    public void initOpenPre() {
        // The preference key is per entity; for example entity "abc" gives
        // "abc_call_voice_open_voice_pre". Only the value 1 turns pre-audio on. Case 2 of
        // processQueueMessage writes the same key.
        boolean openPre = ShareHelper.getIntValue(mPlatform.getSp(), String.format("%s_call_voice_open_voice_pre", ShareHelper.getEntityId(mPlatform.getSp()))) == 1;
        mPlatform.setPlayPreAudio(openPre);
    }

    public void initVoiceSpeed() {
        // Reads a per-entity key of the form "<entityId>_call_voice_play_speed" and passes the
        // stored level to mPlatform as it is.
        int voiceSpeedLevel = ShareHelper.getIntValue(mPlatform.getSp(), String.format("%s_call_voice_play_speed", ShareHelper.getEntityId(mPlatform.getSp())));
        mPlatform.setVoiceSpeed(voiceSpeedLevel);
    }

    /*初始化服务器IP*/
    private void initServedIp() {
        /*初始化局域网服务器ip*/
        String serverIp = ShareHelper.getStringValue(mPlatform.getSp(), "socket_server_ip");
        // The IP comes from "socket_server_ip", which saveServerIp writes when UDP discovery finds
        // a server.
        mPlatform.setServerIp(serverIp);
    }

    public Platform getPlatform() {
        // Creates the platform if this is called before onCreate has set it.
        if (mPlatform == null) {
            mPlatform = new Platform(this);
        }
        return mPlatform;
    }

    public SocketConnectionMonitor getSocketMonitor() {
        // Restarts the monitor if it was torn down and the IP switch is on again. It still returns
        // null while the switch is off.
        if (mSocketMonitor == null && isIPSwitchOpen()) {
            startSocketConnectionMonitor();
        }
        return mSocketMonitor;
    }

    public boolean isSocketConnect() {
        if (mSocketMonitor == null && isIPSwitchOpen()) {
            startSocketConnectionMonitor();
        }
        // Starts the monitor the same way as getSocketMonitor, then reports false whenever there
        // is no monitor.
        return mSocketMonitor != null && mSocketMonitor.isConnected();
    }

    /*bugLy初始化*/
    private void initBugLy() {
        CrashReport.initCrashReport(getApplicationContext());
        // The crash report user id is set to the entity id only when that id is not blank.
        if (!StringUtils.isBlank(ShareHelper.getEntityId(mPlatform.getSp())))
            CrashReport.setUserId(ShareHelper.getEntityId(mPlatform.getSp()));
    }

    /**
     * 设备id保存
     */
    @SuppressLint("HardwareIds")
    private void initDeviceId() {
        final SharedPreferences sp = ShareHelper.getSp(this);
        // The Android ID is stored only on first run, so later launches keep the first stored
        // value.
        if (TextUtils.isEmpty(ShareHelper.getDeviceId(sp))) {
            final String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            ShareHelper.setDeviceId(sp, androidId);
        }
    }

    /**
     * Adds entity, session and member headers to every request. They are read from preferences at
     * request time, so a new login takes effect without reinitialising the network layer.
     */
    private RequestInterceptor sessionInterceptor = new RequestInterceptor() {
        @Override
        public RequestModel intercept(RequestModel request) {
            final SharedPreferences sp = ShareHelper.getSp(ServedApplication.getInstance());
            final String entityId = ShareHelper.getEntityId(sp);
            final String sessionId = ShareHelper.getSessionId(sp);
            final String memberId = ShareHelper.getStringValue(sp, "member_id");

            return request.newBuilder()
                    .addHeader("entity_id", entityId)
                    .addHeader("sessionId", sessionId)
                    .addHeader("memberId", memberId)
                    .build();
        }
    };

    private RequestInterceptor apiParamsInterceptor = new RequestInterceptor() {
        @Override
        public RequestModel intercept(RequestModel request) {
            // Builds the common parameters sent on every request; s_net and s_sc are fixed values
            // and s_did is the MD5 of the stored device id.
            final Map<String, String> apiPar = new HashMap<>();
            final SharedPreferences sp = ShareHelper.getSp(ServedApplication.getInstance());
            String appkey = SecurityConfig.getAppKey();
            apiPar.put("s_os", "android");
            apiPar.put("s_osv", String.valueOf(Build.VERSION.SDK_INT));
            apiPar.put("s_apv", getVersionName());
            apiPar.put("s_net", "1");
            apiPar.put("s_sc", "1024*768");
            apiPar.put("s_br", Build.MODEL);
            apiPar.put("s_did", MD5Util.encode(ShareHelper.getDeviceId(sp)));
            apiPar.put("s_eid", ShareHelper.getEntityId(sp));
            apiPar.put("format", "json");
            String localUrl = request.url();

            // The call_login endpoint uses fixed key and secret literals; every other URL uses the
            // SecurityConfig key and secret.
            if (localUrl.contains("line_login/v1/call_login")) {
                apiPar.put("appKey", "YOUR_APP_KEY");
                apiPar.put("app_key", "YOUR_APP_KEY");
            } else {
                apiPar.put("appKey", appkey);
                apiPar.put("app_key", appkey);
            }
            final RequestModel.Builder builder = request.newBuilder();
            // The sign covers the common parameters plus the request's own ones. The request's own
            // values are put last, so they win when a name appears in both. The common parameters
            // go on the URL and the sign is added as a parameter.
            final Map<String, String> paramsForSign = new HashMap<>();
            paramsForSign.putAll(apiPar);
            paramsForSign.putAll(request.getParameters());
            builder.addUrlParameters(apiPar);
            //登录
            if (localUrl.contains("line_login/v1/call_login")) {

                builder.addParameter("sign", SignGenerator.client("YOUR_APP_SECRET", paramsForSign));
            } else {
                builder.addParameter("sign", SignGenerator.client(SecurityConfig.getAppSecret(), paramsForSign));
            }
            return builder.build();
        }
    };

    public static ServedApplication getInstance() {
        return sInstance;
    }

    /**
     * 获取和保存当前versionName
     */
    private void initVersionName() {
        // If the lookup throws, mVersionName stays null and mVersionCode stays 0, which also
        // reaches the s_apv parameter and the push config.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                mVersionName = packageInfo.versionName;
                mVersionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*初始化socket*/
    private void initSocketConnectionMonitor() {
        // Returns at once after a successful start until disconnectSocket resets the flag.
        if (mSocketInitFinished) {
            return;
        }
        String ip = mPlatform.getServerIp();
        // Port 17001 is fixed. The IP is whatever initServedIp loaded, and saveServerIp can change
        // it on this monitor later.
        mSocketMonitor = new SocketConnectionMonitor(ip, 17001, this, mPlatform);
        mMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checks the connection once a second. interrupt() from disconnectSocket makes
                    // sleep throw, the catch ends the loop, and the thread exits.
                    while (true) {
                        mSocketMonitor.monitorConnection();
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mMonitorThread.start();
        mSocketInitFinished = true;
        Log.e("servedApplication", "initSocketConnectionMonitor success");
    }

    /*开启udpServer及发送服务器请求*/
    public void initAndSendUdpMessage() {
        // Does nothing while the IP switch is off. The monitor is posted only once, and the sender
        // is created only once and starts broadcasting to the subnet broadcast address until
        // stopped.
        if (!isIPSwitchOpen()) {
            return;
        }
        if (mUdpServerMonitor == null) {
            mUdpServerMonitor = new UdpServerMonitor();
            mHandler.post(mUdpServerMonitor);
        }
        if (udpSender == null) {
            String broadcastIp = NetWorkUtils.getBroadcastIp();
            udpSender = new UdpSender(wifiManager, broadcastIp);
            udpSender.sendUtilReceiveIp();
        }
    }

    /**
     * 是否可以使用ip连接
     */
    public boolean isIPSwitchOpen() {
        // Only 0 means the IP connection is on; disconnectIP stores 1 and openIPConnection stores
        // 0.
        return ShareHelper.getIntValue(mPlatform.getSp(), "call_ip_connect_switch") == 0;
    }

    /**
     * 关闭ip连接
     */
    public void disconnectIP() {
        int ipConnectSwitchOFF = 1;
        // The setting is saved before the teardown, so later startSocketConnectionMonitor or
        // initAndSendUdpMessage calls return early.
        ShareHelper.setIntValue(mPlatform.getSp(), "call_ip_connect_switch", ipConnectSwitchOFF);
        disconnectSocket();
        stopUdpServer();
    }

    /**
     * 开启ip连接
     */
    public void openIPConnection() {
        int ipConnectSwitchOn = 0;
        // The switch must be saved as open first, because both start calls below check it and
        // return otherwise.
        ShareHelper.setIntValue(mPlatform.getSp(), "call_ip_connect_switch", ipConnectSwitchOn);
        startSocketConnectionMonitor();
        initAndSendUdpMessage();
    }

    /**
     * 断开socket
     */
    public void disconnectSocket() {
        try {
            // The monitor is disconnected and the init flag reset only when a monitor thread
            // exists.
            if (mMonitorThread != null) {
                mMonitorThread.interrupt();
                mMonitorThread = null;
                if (mSocketMonitor != null) {
                    mSocketMonitor.disConnected();
                    mSocketMonitor = null;
                }
                mSocketInitFinished = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止监听master服务器udp
     */
    public void stopUdpServer() {
        try {
            // Each part is stopped and then nulled, so a later initAndSendUdpMessage builds new
            // ones.
            if (mUdpServerMonitor != null) {
                mHandler.removeCallbacks(mUdpServerMonitor);
                mUdpServerMonitor = null;
            }
            if (udpServer != null) {
                udpServer.disconnect();
                udpServer = null;
            }
            if (udpSender != null) {
                udpSender.stopSend();
                udpSender = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    /*处理推送*/
    public void processQueueMessage(QueuePushMessageVo messageVo) {
        // Messages with a uuid already in the history are dropped. The uuid is recorded before
        // parsing, so a malformed message is not processed again if it is redelivered. Types other
        // than 1, 2, 6, 8 and -1 are ignored.
        if (messageVo == null) {
            return;
        }
        if (isMsgProcessed(messageVo.getUuid())) {
            return;
        }
        addMessageId(messageVo.getUuid());
        short type = messageVo.getType();
        String content = messageVo.getContent();
        switch (type) {
            case 1://配置更改
                if (content == null || TextUtils.isEmpty(content)) {
                    return;
                }
                SettingUpdateEvent updateEvent = null;
                try {
                    updateEvent = JsonMapper.fromJson(content, SettingUpdateEvent.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (updateEvent != null) {
                    EventBus.getDefault().post(updateEvent);
                }
                break;
            case 2://语音设置
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                try {
                    QueueSettingChangeMsg queueSettingChangeMsg = JsonMapper.fromJson(content, QueueSettingChangeMsg.class);
                    if (queueSettingChangeMsg == null) {
                        return;
                    }
                    // Updates the live flag and the same per-entity preference that initOpenPre
                    // reads on the next start.
                    mPlatform.setPlayPreAudio(queueSettingChangeMsg.getOpenPreAudio() == 1);
                    ShareHelper.setIntValue(mPlatform.getSp(),
                            String.format("%s_call_voice_open_voice_pre", ShareHelper.getEntityId(mPlatform.getSp())), queueSettingChangeMsg.getOpenPreAudio());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6://播放规则变更
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                try {
                    BroadcastPlayRuleVo broadcastPlayRuleVo = JsonMapper.fromJson(content, BroadcastPlayRuleVo.class);
                    if (broadcastPlayRuleVo == null) {
                        return;
                    }
                    // The rule is stored in every case, but the event asking for broadcast
                    // playback is posted only when the interval is above 0.
                    AppSetting.BroadcastRuleSetting.add(getApplicationContext(), broadcastPlayRuleVo);
                    if (broadcastPlayRuleVo.getIntervalTime() > 0) {
                        BroadcastPlayRuleChangeEvent broadcastPlayRuleChangeEvent = new BroadcastPlayRuleChangeEvent();
                        broadcastPlayRuleChangeEvent.setPlayBroadcast(true);
                        EventBus.getDefault().post(broadcastPlayRuleChangeEvent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8://获取在线营销
                if (null == content || TextUtils.isEmpty(content)) {
                    return;
                }
                final List<MemberMarketingActivityVO> memberMarketingActivityVOS;
                try {
                    memberMarketingActivityVOS = JsonMapper.fromJson(content, new JavaTypeToken<List<MemberMarketingActivityVO>>() {
                    }.getType());
                } catch (IOException e) {
                    // A body that cannot be parsed is reported to crash reporting along with the
                    // raw content, and nothing is cached.
                    CrashReport.postCatchedException(new Throwable("消息结构错误! content:" + content));
                    return;
                }
                //缓存活动
                AppSetting.MemberMarketing.add(ServedApplication.this, memberMarketingActivityVOS);
                if (memberMarketingActivityVOS != null) {
                    MemberMarketingEvent event = new MemberMarketingEvent();
                    List<String> picUrlList = new ArrayList<>();
                    for (MemberMarketingActivityVO marketingActivityVO : memberMarketingActivityVOS) {
                        picUrlList.add(marketingActivityVO.getPicUrl());
                    }
                    event.setValue(picUrlList);
                    EventBus.getDefault().post(event);
                }
                break;
            case -1:
                // Call notifications from push are acted on only while no LAN socket connection is
                // up. A queue code takes precedence over a broadcast code.
                if (mSocketMonitor != null && mSocketMonitor.isConnected()) {
                    return;
                }
                if (messageVo.getCode() != null) {
                    NotifyQueueCodeEvent codeEvent = new NotifyQueueCodeEvent();
                    codeEvent.setSeatTypeCode(messageVo.getSeatTypeCode());
                    codeEvent.setQueueCode(messageVo.getCode());
                    EventBus.getDefault().post(codeEvent);
                } else if (messageVo.getBroadcastCode() != null) {
                    NotifyBroadcastEvent notifyBroadcastEvent = new NotifyBroadcastEvent();
                    notifyBroadcastEvent.setBroadcastCode(messageVo.getBroadcastCode());
                    EventBus.getDefault().post(notifyBroadcastEvent);
                }
                break;
        }
    }

    /**
     * 保存 登陆状态——实体ID
     *
     * @param data 实体与用户信息
     * @return false 保存出错
     */

    public boolean saveLoginStatus(SharedPreferences sp, String data) {
        // Returns true only when the JSON parses and the shop info is valid. A parse failure
        // leaves loginStatus null and shows the same error toast.
        LoginStatusVo loginStatus = null;
        try {
            loginStatus = JsonMapper.fromJson(data, LoginStatusVo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (loginStatus != null && loginStatus.shopInfoValid()) {
            ShareHelper.setLoginStatus(sp, loginStatus.getEntityId(),
                    loginStatus.getSessionId(), loginStatus.getMemberId(),
                    loginStatus.getShopName());
            return true;
        } else {
            ToastUtils.showLongToastSafe(R.string.toast_shopinfo_error);
            return false;
        }
    }

    public void addMessageId(String id) {
        if (mMessageIds != null) {
            // At size 50 nothing is removed and the list grows to 51. At 51 the oldest is polled
            // and the new id added, keeping it at 51.
            if (mMessageIds.size() > 50) {
                mMessageIds.poll();
            }
            mMessageIds.offer(id);
        }
    }

    public boolean isMsgProcessed(String id) {
        // A null id never counts as processed, so messages without a uuid are always handled.
        return id != null && mMessageIds.contains(id);
    }

    /**
     * 开启socket连接监听
     */
    public void startSocketConnectionMonitor() {
        if (!isIPSwitchOpen()) {
            return;
        }
        initSocketConnectionMonitor();
    }

    /**
     * 保存服务器ip
     */
    public void saveServerIp(String serverIp) {
        // The server IP is changed only when a monitor exists, is not connected, and the string is
        // a valid IP. In that case the monitor, the preference and the platform are all updated
        // together.
        if (mSocketMonitor != null && !mSocketMonitor.isConnected() && StringUtils.isIp(serverIp)) {
            Log.e("saveServerIp", "ip:" + serverIp);
            mSocketMonitor.setServerIp(serverIp);
            ShareHelper.setStringValue(mPlatform.getSp(), "socket_server_ip", serverIp);
            mPlatform.setServerIp(serverIp);
        }
    }

    /**
     * Posted on mHandler every 10 seconds. The first run creates the UDP server on a new thread.
     * When it reports a server IP, the IP is saved and broadcasting stops. Later runs restart the
     * server if it is not connected.
     */
    private class UdpServerMonitor implements Runnable {
        @Override
        public void run() {
            try {
                if (udpServer == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            udpServer = new UdpServer(wifiManager, new UdpServer.OnGetServerIpListener() {
                                @Override
                                public void onGetServerIp(String serverIp) {
                                    saveServerIp(serverIp);
                                    if (udpSender != null) {
                                        udpSender.stopSend();
                                    }
                                }
                            });
                            udpServer.initAndStart();
                        }
                    }).start();

                } else if (!udpServer.isConnect()) {
                    Log.e("UdpServerMonitor", "udp服务器断开,正在重新启动...");
                    udpServer.initAndStart();
                }
                // The repost sits inside the try, so an exception before this line ends the loop
                // until initAndSendUdpMessage posts a new monitor.
                mHandler.postDelayed(this, 1000 * 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only the UDP monitor callbacks are removed here; the socket monitor thread reference is
        // dropped but the thread is not interrupted.
        if (mHandler != null && mUdpServerMonitor != null) {
            mHandler.removeCallbacks(mUdpServerMonitor);
            mMonitorThread = null;
        }
    }

    /**
     * Static map from a caller-chosen name to an activity; adding the same name again replaces the
     * earlier activity.
     */
    private static Map<String, Activity> destoryMap = new HashMap<>();

    /**
     * 添加到销毁队列
     *
     * @param activity 要销毁的activity
     */
    public void addActivity(Activity activity, String activityName) {
        destoryMap.put(activityName, activity);
    }

    public void removeActivity(String activityName) {
        if (destoryMap != null) {
            destoryMap.remove(activityName);
        }
    }

    /**
     * 销毁指定Activity
     */
    public void destroyActivity(String activityName) {
        if (destoryMap != null) {
            // Finishes the named activity and removes it from the map; unknown names are ignored.
            if (destoryMap.containsKey(activityName)) {
                Activity activity = destoryMap.get(activityName);
                activity.finish();
                destoryMap.remove(activityName);
            }
        }
    }

    public void finishAllActivity() {
        Activity activity;
        // Finishes every activity in the map that is not null, then empties the map.
        Set set = destoryMap.keySet();// 得到全部的key
        for (Object aSet : set) {
            String key = (String) aSet;
            if (destoryMap.containsKey(key) && destoryMap.get(key) != null) {
                activity = destoryMap.get(key);
                if (activity != null) {
                    activity.finish();
                }
            }
        }
        destoryMap.clear();

    }

    public void exit() {
        try {
            finishAllActivity();
            // Finishes every tracked activity before ending the process.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Resources resources;
    Configuration configuration;
    DisplayMetrics displayMetrics;

    /**
     * Changes the locale on the shared Resources configuration, saves the flag, and sets the
     * configuration field that getLanguage and getCountry read. Those two depend on this having
     * run, which onCreate ensures.
     */
    public void switchLanguage(String languageFlag) {
        resources = getResources();
        configuration = resources.getConfiguration();
        displayMetrics = resources.getDisplayMetrics();
        switch (languageFlag) {
            //zh_CH
            case ServedApplication.LANGUAGE_SIMPLIFIED_CHINESE:
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            //zh_TW
            case ServedApplication.LANGUAGE_TRADITIONAL_CHINESE:
                configuration.locale = Locale.TRADITIONAL_CHINESE;
                break;
            //en_US
            case ServedApplication.LANGUAGE_ENGLISH:
                configuration.locale = Locale.ENGLISH;
                break;
            case ServedApplication.LANGUAGE_THAILAND:
                // Thai has no Locale constant, so it is built from language "th" and country "TH".
                configuration.locale = new Locale("th", "TH");
                break;
            default:
                break;
        }
        resources.updateConfiguration(configuration, displayMetrics);
        SPUtils.put(this, "language", languageFlag);
    }

    public String getLanguage() {
        return configuration.locale.getLanguage();
    }

    public String getCountry() {
        return configuration.locale.getCountry();
    }

    /**
     * Only read and replaced through the getter and setter below; nothing in this class fills it.
     */
    private ConcurrentHashMap<String, Long> macCaches;


    public ConcurrentHashMap<String, Long> getMacCaches() {
        return macCaches;
    }

    public void setMacCaches(ConcurrentHashMap<String, Long> macCaches) {
        this.macCaches = macCaches;
    }

    /**
     * Maps the current locale to a tag. For example, TRADITIONAL_CHINESE (zh, TW) gives "zh_TW",
     * SIMPLIFIED_CHINESE (zh, CN) gives "zh_CH", and ENGLISH gives "en_US". A language other than
     * zh, en or th yields null.
     */
    public String getLangStr() {

        String langStr = null;
        if (getLanguage().equals("zh")) {
            if (getCountry().equals("TW")) {
                langStr = "zh_TW";
            } else {
                langStr = "zh_CH";
            }
        } else if (getLanguage().equals("en")) {
            langStr = "en_US";
        } else if (getLanguage().equals("th")) {
            langStr = "th_TH";
        }
        return langStr;

    }

    public String getTcpKey() {
        return tcpKey;
    }

    /**
     * Setting the key before registMes stops registMes from deriving its own value from the device
     * ids.
     */
    public void setTcpKey(String tcpKey) {
        this.tcpKey = tcpKey;
    }
}
