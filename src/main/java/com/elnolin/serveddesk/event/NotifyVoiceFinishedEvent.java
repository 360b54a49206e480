/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * 当前语音播放完毕事件
 *
 */
public class NotifyVoiceFinishedEvent {

	public NotifyVoiceFinishedEvent() {}
}
