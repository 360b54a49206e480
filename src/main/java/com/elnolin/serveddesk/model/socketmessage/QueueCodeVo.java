/*
 * Carries the queue number to call, the code of its seat, a voice speed and a pre-audio switch,
 * all with plain getters and setters.
 */
package com.elnolin.serveddesk.model.socketmessage;

public class QueueCodeVo {
    private String queueCode;       //排号
    private String seatTypeCode;    //位置对应的code
    private int voiceSpeed;         //语音播报速度
    /**
     * An int flag that defaults to 0 when not set.
     */
    private int openPreAudio;       //是否开启前置音频播放

    public int getOpenPreAudio() {
        return openPreAudio;
    }

    public void setOpenPreAudio(int openPreAudio) {
        this.openPreAudio = openPreAudio;
    }

    public int getVoiceSpeed() {
        return voiceSpeed;
    }

    public void setVoiceSpeed(int voiceSpeed) {
        this.voiceSpeed = voiceSpeed;
    }

    public String getQueueCode() {
        return queueCode;
    }

    public void setQueueCode(String queueCode) {
        this.queueCode = queueCode;
    }

    public String getSeatTypeCode() {
        return seatTypeCode;
    }

    public void setSeatTypeCode(String seatTypeCode) {
        this.seatTypeCode = seatTypeCode;
    }

    @Override
    public String toString() {
        // Prints only the two codes; voiceSpeed and openPreAudio do not appear in the output.
        return "QueueCodeVo{" +
                "queueCode='" + queueCode + '\'' +
                ", seatTypeCode='" + seatTypeCode + '\'' +
                '}';
    }
}
