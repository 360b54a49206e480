/*
 * Holds the update-check answer: a numeric property code, the release-notes text and the apk url.
 * Fields are set and read through plain setters and getters, with no checks or defaults.
 */
package com.ralsalor.mobile.cashupdate.bean;

/**
 * Answer of the update check: property 1 = forced update, 2 = update offered, 3 = update without
 * advice, 4 = no update; content = release notes; url = the apk to download.
 */
public class CashUpdateInfoDO {

    /**
     * Zero until set, which is none of the codes 1 to 4 listed above.
     */
    private int property;
    private String content;
    private String url;

    public int getProperty() {
        return property;
    }

    public void setProperty(int property) {
        this.property = property;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
