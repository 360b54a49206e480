/*
 * Holds the fixed MQTT settings (QoS levels, retry delay, client id prefixes, topics, broker URIs,
 * session flag, business and message type codes) and picks the debug or non-debug variant of each.
 * Every getter reads BuildConfig.BUILD_TYPE and returns the debug constant when it equals "debug"
 * ignoring case, otherwise the other one; MqttReceiveService uses these getters to build its
 * client id, password, subscription and broker address.
 */
package com.elnolin.serveddesk.config;

import com.elnolin.serveddesk.BuildConfig;

public class MqttConstants {
    //QOS
    public static final int MQTT_QOS_0 = 0; // QOS Level 0 ( Delivery Once no confirmation )
    public static final int MQTT_QOS_1 = 1; // QOS Level 1 ( Delivery at least Once with confirmation )
    public static final int MQTT_QOS_2 = 2; // QOS Level 2 ( Delivery only once with confirmation with handshake )

    // How long we'll wait to try to reconnect
    public static final long SLEEP_TIME = 10000;

    //debug测试环境 队列\排队 标示
    public static final String CLIENT_CID_QUEUE_DEBUG = "CID_ralsalor_daily_mts_queue";
    /**
     * Non-debug queue client id prefix, used when logged in on a platform that is not served.
     */
    public static final String CLIENT_CID_QUEUE = "CID_ralsalor_mts_queue";
    //debug测试环境 点餐\桌台 标示
    public static final String CLIENT_CID_DEBUG = "CID_daily_mts_tk";
    /**
     * Non-debug client id prefix, used on the served platform and whenever nobody is logged in.
     */
    public static final String CLIENT_CID = "CID_mts_tk";
    //mqtt连接标示格式化 AppID/DeviceId
    public static final String DEVICEID_FORMAT ="%s@@@NB_%s_%s";
    //未登录格式化 AppID/DeviceId
    public static final String DEVICEID_FORMAT_UNLOGIN ="%s@@@%s%s";
    //debug测试环境 topic
    public static final String TOPIC_RECEIVE_QUEUE_DEBUG = "ralsalor_daily_mts_queue";
    /**
     * Each topic pairs with the client id prefix of the same kind, so a queue client listens on a
     * queue topic.
     */
    public static final String TOPIC_RECEIVE_QUEUE = "ralsalor_mts_queue";
    public static final String TOPIC_RECEIVE_DEBUG = "ralsalor_daily_mts_tk";
    public static final String TOPIC_RECEIVE = "ralsalor_mts_tk";

    /**
     * Non-debug broker, plain TCP on port 1883; the same URI goes into both the connect options
     * and the MqttClient constructor.
     */
    public static final String MQTT_BROKER = "tcp://mqtt.cn-hangzhou.aliyuncs.com:1883";
    //debug测试环境
    public static final String MQTT_BROKER_DEBUG = "tcp://mqtt.ons.aliyun.com:1883";

    // Keep the session state between connections instead of a clean start.
    public static final boolean MQTT_CLEAN_SESSION = false;


    //业务类型
    public static final String DEAL_BUSINESS_TYPE  ="8";

    //取消消息
    public static final Integer TYPE_CANCLE = 2001;
    //提取消息
    public static final Integer TYPE_GET_TICKET = 2002;


    /**
     * Because the match ignores case, a build type of "DEBUG" also selects the debug topic; any
     * other build type, such as release, gets the non-debug one.
     */
    public static String getTopicReceive(){
        String serverVersion = BuildConfig.BUILD_TYPE;
        if (serverVersion.equalsIgnoreCase("debug")){
            return MqttConstants.TOPIC_RECEIVE_DEBUG;
        }else {
            return MqttConstants.TOPIC_RECEIVE;
        }
    }
    public static String getTopicReceiveQueue(){
        String serverVersion = BuildConfig.BUILD_TYPE;
        if (serverVersion.equalsIgnoreCase("debug")){
            return MqttConstants.TOPIC_RECEIVE_QUEUE_DEBUG;
        }else {
            return MqttConstants.TOPIC_RECEIVE_QUEUE;
        }
    }
    public static String getClientCid(){
        String serverVersion = BuildConfig.BUILD_TYPE;
        if (serverVersion.equalsIgnoreCase("debug")){
            return MqttConstants.CLIENT_CID_DEBUG;
        }else {
            return MqttConstants.CLIENT_CID;
        }
    }
    public static String getClientCidQueue(){
        String serverVersion = BuildConfig.BUILD_TYPE;
        if (serverVersion.equalsIgnoreCase("debug")){
            return MqttConstants.CLIENT_CID_QUEUE_DEBUG;
        }else {
            return MqttConstants.CLIENT_CID_QUEUE;
        }
    }

    /**
     * Same build-type rule as the other getters, so the broker, topic and client id always come
     * from the same environment.
     */
    public static String getMqttBroker(){
        String serverVersion =  BuildConfig.BUILD_TYPE;
        if (serverVersion.equalsIgnoreCase("debug")){
            return MqttConstants.MQTT_BROKER_DEBUG;
        }else {
            return MqttConstants.MQTT_BROKER;
        }
    }
}
