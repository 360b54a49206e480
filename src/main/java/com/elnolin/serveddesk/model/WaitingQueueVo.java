/*
 * JSON-mapped waiting entry that exposes only lastVer; a missing value reads as 0.
 */
package com.elnolin.serveddesk.model;

/**
 * 等待单号 (waiting queue entry); lastVer changes each time the number is called again.
 */
public class WaitingQueueVo extends BaseModel {
    private int lastVer;

    public int getLastVer() {
        return lastVer;
    }

    public void setLastVer(int lastVer) {
        this.lastVer = lastVer;
    }
}
