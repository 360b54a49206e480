/*
 * JSON-mapped shop queue configuration shared by several settings requests. It holds the
 * call-audio options, the idle broadcast rule, marketing activities, a per-device last-seen map
 * and optional custom queue prefixes.
 */
package com.elnolin.serveddesk.model;

import com.elnolin.serveddesk.model.setting.BroadcastPlayRuleVo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 排队设置 (shop queue settings, get_shop_conf / get_call_conf / update_call_conf).
 * c: play the pre-audio before a call; b: voice speed; bcs: idle broadcast rule; mma: marketing
 * activities; macCaches: device key → last seen (ms); the prefixes replace A/B/C/F when
 * settingQueuePrefix is on.
 */
public class QueueSettingsVo extends BaseModel {
    /**
     * Pins the JSON key to "c" on the field itself, so the key stays fixed even if the isC/setC
     * accessors are renamed.
     */
    @JsonProperty("c")
    private boolean c;
    @JsonProperty("b")
    private int b;
    /**
     * Null when the answer omits it. Unlike the empty-list default inside BroadcastPlayRuleVo,
     * nothing here replaces a missing rule.
     */
    private BroadcastPlayRuleVo bcs;
    private List<MemberMarketingActivityVO> mma;
    /**
     * ConcurrentHashMap lets several threads read and update entries without outer locking, but it
     * rejects null keys and null values.
     */
    private ConcurrentHashMap<String, Long> macCaches;
    private String smallPrefix;
    private String normalPrefix;
    private String bigPrefix;
    private String ultraPrefix;
    /**
     * Defaults to false when the JSON has no such field.
     */
    private boolean settingQueuePrefix;

    public boolean isC() {
        return c;
    }

    public void setC(boolean c) {
        this.c = c;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public BroadcastPlayRuleVo getBcs() {
        return bcs;
    }

    public void setBcs(BroadcastPlayRuleVo bcs) {
        this.bcs = bcs;
    }

    public List<MemberMarketingActivityVO> getMma() {
        return mma;
    }

    public void setMma(List<MemberMarketingActivityVO> mma) {
        this.mma = mma;
    }

    public ConcurrentHashMap<String, Long> getMacCaches() {
        return macCaches;
    }

    public void setMacCaches(ConcurrentHashMap<String, Long> macCaches) {
        this.macCaches = macCaches;
    }

    public String getSmallPrefix() {
        return smallPrefix;
    }

    public void setSmallPrefix(String smallPrefix) {
        this.smallPrefix = smallPrefix;
    }

    public String getNormalPrefix() {
        return normalPrefix;
    }

    public void setNormalPrefix(String normalPrefix) {
        this.normalPrefix = normalPrefix;
    }

    public String getBigPrefix() {
        return bigPrefix;
    }

    public void setBigPrefix(String bigPrefix) {
        this.bigPrefix = bigPrefix;
    }

    public String getUltraPrefix() {
        return ultraPrefix;
    }

    public void setUltraPrefix(String ultraPrefix) {
        this.ultraPrefix = ultraPrefix;
    }

    public boolean isSettingQueuePrefix() {
        return settingQueuePrefix;
    }

    public void setSettingQueuePrefix(boolean settingQueuePrefix) {
        this.settingQueuePrefix = settingQueuePrefix;
    }
}
