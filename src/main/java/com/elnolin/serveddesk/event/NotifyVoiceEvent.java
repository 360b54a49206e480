/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * 通知语音播放事件
 *
 */
public class NotifyVoiceEvent {

	public NotifyVoiceEvent() {}
}
