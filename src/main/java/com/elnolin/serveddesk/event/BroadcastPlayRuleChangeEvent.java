/*
 * Carries a single boolean, set and read through its accessors, saying whether broadcast playback
 * is on.
 */
package com.elnolin.serveddesk.event;

/**
 * 广播文字播放规则变化事件
 *
 */
public class BroadcastPlayRuleChangeEvent {

	boolean isPlayBroadcast;

	public boolean isPlayBroadcast() {
		return isPlayBroadcast;
	}

	public void setPlayBroadcast(boolean _isPlayBroadcast) {
		isPlayBroadcast = _isPlayBroadcast;
	}
}
