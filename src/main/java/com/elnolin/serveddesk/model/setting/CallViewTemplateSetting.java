/*
 * Plain settings holder for the call display screen's template, kept as int codes with one
 * getter/setter pair per field and no validation, so any int is accepted; the code tables live in
 * the field comments.
 */
package com.elnolin.serveddesk.model.setting;

import com.elnolin.serveddesk.model.BaseModel;

public class CallViewTemplateSetting extends BaseModel {
    private int systemDirection;//横屏60，竖屏30
    private int callBgType;//0-颜色底色，1-背景图
    private int callLeftViewType;//0-待叫号号码列表，1-广告图片
    private int callRightViewType;//0-待叫号号码列表，1-广告图片，2-视频
    private int callColorType;//0-黑白，1-红，2-橙，3-绿，4-蓝，5-黑
    /**
     * Shares the code table of callColorType, so both fields can be checked against the same
     * constants.
     */
    private int systemColorType;//0-黑白，1-红，2-橙，3-绿，4-蓝，5-黑
    private int playVideoFullScreen;//0-不全屏播放，1-全屏播放
    /**
     * Starts at 1, so a fresh instance has announcements on until a setter says otherwise; every
     * other field starts at 0.
     */
    private int isPlayCallVoice = 1;        //是否开启语音播报 0-不播报 1-播报

    public int getSystemDirection() {
        return systemDirection;
    }

    public void setSystemDirection(int systemDirection) {
        this.systemDirection = systemDirection;
    }

    public int getCallBgType() {
        return callBgType;
    }

    public void setCallBgType(int callBgType) {
        this.callBgType = callBgType;
    }

    public int getCallLeftViewType() {
        return callLeftViewType;
    }

    public void setCallLeftViewType(int callLeftViewType) {
        this.callLeftViewType = callLeftViewType;
    }

    public int getCallRightViewType() {
        return callRightViewType;
    }

    public void setCallRightViewType(int callRightViewType) {
        this.callRightViewType = callRightViewType;
    }

    public int getCallColorType() {
        return callColorType;
    }

    public void setCallColorType(int callColorType) {
        this.callColorType = callColorType;
    }

    public int getSystemColorType() {
        return systemColorType;
    }

    public void setSystemColorType(int systemColorType) {
        this.systemColorType = systemColorType;
    }

    public int getPlayVideoFullScreen() {
        return playVideoFullScreen;
    }

    public void setPlayVideoFullScreen(int playVideoFullScreen) {
        this.playVideoFullScreen = playVideoFullScreen;
    }

    public int getIsPlayCallVoice() {
        return isPlayCallVoice;
    }

    public void setIsPlayCallVoice(int isPlayCallVoice) {
        this.isPlayCallVoice = isPlayCallVoice;
    }
}
