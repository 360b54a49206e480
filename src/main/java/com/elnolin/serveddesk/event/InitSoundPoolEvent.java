/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * 初始化音频播放工具事件
 *
 */
public class InitSoundPoolEvent {

	public InitSoundPoolEvent() {}
}
