/*
 * Voice settings for calling and for broadcasts: speed, voice code, version and play count, plus a
 * map of audio resources keyed by string, all stored as set with no checks.
 */
package com.elnolin.serveddesk.model.setting;

import com.elnolin.serveddesk.model.BaseModel;
import com.elnolin.serveddesk.model.FileResVo;

import java.util.Map;

public class VoiceSetting extends BaseModel {

    /**
     * Kept as a String, unlike the int voiceSpeed in QueueCodeVo, so code moving a value between
     * the two must convert it.
     */
    private String voicePlaySpeed;
    private int callVoiceSex;//0-普通女声，1-普通男声，2-小蕾女声，3-RDC小溪
    private String callVoiceVersion;
    private int callPlayNum;

    /**
     * Uses the same voice code table as callVoiceSex, but for broadcasts rather than calls.
     */
    private int broadcastSex;        //0-普通女声，1-普通男声，2-小蕾女声，3-RDC小溪
    private String broadcastVersion;    //版本号
    private int broadcastPlayNum;    //播放次数 0-震动一次 大于1-震动两次

    /**
     * The setter stores the given reference and the getter returns it, so callers share one map
     * rather than a copy.
     */
    private Map<String, FileResVo> audiosMap;   //语音集合

    public Map<String, FileResVo> getAudiosMap() {
        return audiosMap;
    }

    public void setAudiosMap(Map<String, FileResVo> audiosMap) {
        this.audiosMap = audiosMap;
    }

    public String getVoicePlaySpeed() {
        return voicePlaySpeed;
    }

    public void setVoicePlaySpeed(String voicePlaySpeed) {
        this.voicePlaySpeed = voicePlaySpeed;
    }

    public int getCallPlayNum() {
        return callPlayNum;
    }

    public void setCallPlayNum(int callPlayNum) {
        this.callPlayNum = callPlayNum;
    }

    public int getCallVoiceSex() {
        return callVoiceSex;
    }

    public void setCallVoiceSex(int callVoiceSex) {
        this.callVoiceSex = callVoiceSex;
    }

    public int getBroadcastPlayNum() {
        return broadcastPlayNum;
    }

    public void setBroadcastPlayNum(int broadcastPlayNum) {
        this.broadcastPlayNum = broadcastPlayNum;
    }

    public int getBroadcastSex() {
        return broadcastSex;
    }

    public void setBroadcastSex(int broadcastSex) {
        this.broadcastSex = broadcastSex;
    }

    public String getBroadcastVersion() {
        return broadcastVersion;
    }

    public void setBroadcastVersion(String broadcastVersion) {
        this.broadcastVersion = broadcastVersion;
    }
}
