/*
 * Payload parsed from the data text of a socket message; a missing versionCode reads as 0.
 */
package com.elnolin.serveddesk.model.socketmessage;

/**
 * Socket message payload (type 206) with the version code of the queue machine.
 */
public class FireQueueVo {
    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
