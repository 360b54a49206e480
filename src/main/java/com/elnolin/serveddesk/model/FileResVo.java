/*
 * JSON-mapped description of one downloadable resource: a code, its latest version number, the URL
 * to fetch and an optional text. All fields take Java defaults when absent, so a missing status
 * reads as 0 (not enabled) and a missing applyTo as an empty mask.
 */
package com.elnolin.serveddesk.model;

/**
 * 文件资源 (banner image/video/text, voice clip)
 * applyTo is a bit mask of the screens the file applies to; status 1 means enabled.
 */
public class FileResVo extends BaseModel {
    private String code;
    private int lastVer;
    private String downloadUrl;
    private String text;
    /**
     * Test with a bitwise AND against a screen's bit. For example, applyTo 3 has bits 1 and 2 set,
     * so it matches both of those screens.
     */
    private int applyTo;
    private int status;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLastVer() {
        return lastVer;
    }

    public void setLastVer(int lastVer) {
        this.lastVer = lastVer;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getApplyTo() {
        return applyTo;
    }

    public void setApplyTo(int applyTo) {
        this.applyTo = applyTo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
