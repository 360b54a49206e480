/*
 * Holds two ints, openPreAudio and voiceSpeed, both 0 until set. toString yields JSON through
 * BaseModel.
 */
package com.elnolin.serveddesk.model;

/**
 * 叫号设置更新
 *
 */
public class QueueSettingChangeMsg extends BaseModel{

	 private int openPreAudio;
	 private int voiceSpeed;

	public int getOpenPreAudio() {
		return openPreAudio;
	}

	public void setOpenPreAudio(int _openPreAudio) {
		openPreAudio = _openPreAudio;
	}

	public int getVoiceSpeed() {
		return voiceSpeed;
	}

	public void setVoiceSpeed(int _voiceSpeed) {
		voiceSpeed = _voiceSpeed;
	}
}
