/*
 * Carries a reset flag and an int visibility value. Both are stored as given, with no range check.
 */
package com.elnolin.serveddesk.event;

/**
 * 重置字幕区域事件
 *
 */
public class ResetMarqueeViewEvent {

	private boolean reset;
	private int visibility;

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean _reset) {
		reset = _reset;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int _visibility) {
		visibility = _visibility;
	}
}
