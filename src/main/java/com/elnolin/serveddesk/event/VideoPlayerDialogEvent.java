/*
 * Carries one showing flag, which stays false until setShowing stores a value.
 */
package com.elnolin.serveddesk.event;

/**
 * 视频广播时通知页面状态改变事件
 *
 */
public class VideoPlayerDialogEvent {

	private boolean isShowing;

	public boolean isShowing() {
		return isShowing;
	}

	public void setShowing(boolean _isShowing) {
		isShowing = _isShowing;
	}
}
