/*
 * Holds the device's screen mode and call-display options. Only the screen mode is persisted.
 * isQueue, isServed and isSelectView each reread view_type from the shared preferences, so a
 * change written through ShareHelper shows at once. The other fields live only in this object and
 * start at their Java defaults (playCallVoice at true) in each new instance.
 */
package com.elnolin.serveddesk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnolin.serveddesk.ShareHelper;

/**
 * Runtime state of the app. The screen mode comes from the int pref "view_type" (1 queue,
 * 2 served, anything else: the user still has to choose) in the file shared with ShareHelper;
 * the other values are held in memory and restored by ServedApplication at start.
 */
public class Platform {
    private static final String KEY_VIEW_TYPE = "view_type";
    private static final int VIEW_TYPE_QUEUE = 1;
    private static final int VIEW_TYPE_SERVED = 2;

    private final Context mContext;
    private int mode;
    private String serverIp;
    private int voiceSpeed;
    private boolean playPreAudio;
    /**
     * Starts true, so calls are announced until setIsPlayCallVoice says otherwise; the other
     * boolean flags start false.
     */
    private boolean playCallVoice = true;
    private boolean playVideoFullScreen;
    private String shopAddress;
    private String shopPhone;
    private int fireQueueVersionCode;

    public Platform(Context context) {
        // Keeps the application context when there is one, so a Platform created from an Activity
        // does not hold that Activity after it closes.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public SharedPreferences getSp() {
        return ShareHelper.getSp(mContext);
    }

    private int getViewType() {
        return ShareHelper.getIntValue(getSp(), KEY_VIEW_TYPE);
    }

    public boolean isQueue() {
        return getViewType() == VIEW_TYPE_QUEUE;
    }

    public boolean isServed() {
        return getViewType() == VIEW_TYPE_SERVED;
    }

    /**
     * True for any stored value other than 1 or 2, including 0 when view_type was never written.
     */
    public boolean isSelectView() {
        return !isQueue() && !isServed();
    }

    /** Mode reported by the queue machine (socket message 201). */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getVoiceSpeed() {
        return voiceSpeed;
    }

    public void setVoiceSpeed(int voiceSpeed) {
        this.voiceSpeed = voiceSpeed;
    }

    public boolean isPlayPreAudio() {
        return playPreAudio;
    }

    public void setPlayPreAudio(boolean playPreAudio) {
        this.playPreAudio = playPreAudio;
    }

    public boolean isPlayCallVoice() {
        return playCallVoice;
    }

    /** 1 = announce calls by voice, 0 = silent. */
    public void setIsPlayCallVoice(int isPlayCallVoice) {
        // Only exactly 1 turns voice on; 0, 2 or a negative value all mean silent.
        // setPlayVideoFullScreen maps its int the same way.
        this.playCallVoice = isPlayCallVoice == 1;
    }

    public boolean isPlayVideoFullScreen() {
        return playVideoFullScreen;
    }

    /** 1 = play videos full screen, 0 = in the banner. */
    public void setPlayVideoFullScreen(int playVideoFullScreen) {
        this.playVideoFullScreen = playVideoFullScreen == 1;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getShopPhone() {
        return shopPhone;
    }

    public void setShopPhone(String shopPhone) {
        this.shopPhone = shopPhone;
    }

    public int getFireQueueVersionCode() {
        return fireQueueVersionCode;
    }

    public void setFireQueueVersionCode(int fireQueueVersionCode) {
        this.fireQueueVersionCode = fireQueueVersionCode;
    }
}
