/*
 * Pairs a uuid string with a broadcast code string. The setters store values as given, so either
 * may be null.
 */
package com.elnolin.serveddesk.event;

/**
 * 通知语音广播事件
 *
 */
public class NotifyBroadcastEvent {

    String uuid;
    String broadcastCode;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String _uuid) {
        uuid = _uuid;
    }

    public String getBroadcastCode() {
        return broadcastCode;
    }

    public void setBroadcastCode(String _broadcastCode) {
        broadcastCode = _broadcastCode;
    }

    /**
     * Wraps each value in single quotes. A null field prints inside the quotes, for example
     * uuid='null'.
     */
    @Override
    public String toString() {
        return "NotifyBroadcastEvent{" +
                "uuid='" + uuid + '\'' +
                ", broadcastCode='" + broadcastCode + '\'' +
                '}';
    }
}
