/*
 * Payload parsed from the data text of a socket message; its value is what Platform.setMode keeps.
 */
package com.elnolin.serveddesk.model.socketmessage;

/**
 * Socket message payload (type 201) with the current mode of the queue machine.
 */
public class ModeVo {
    private int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
