/*
 * Wraps one broadcast code string; toString shows it in single quotes, and a null code prints as
 * 'null'.
 */
package com.elnolin.serveddesk.model.socketmessage;

public class BroadcastCodeVo {
    private String broadcastCode; //广播码

    public String getBroadcastCode() {
        return broadcastCode;
    }

    public void setBroadcastCode(String broadcastCode) {
        this.broadcastCode = broadcastCode;
    }

    @Override
    public String toString() {
        return "BroadcastCodeVo{" +
                "broadcastCode='" + broadcastCode + '\'' +
                '}';
    }
}
