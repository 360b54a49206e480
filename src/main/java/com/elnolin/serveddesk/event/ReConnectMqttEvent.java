/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * 重连mqtt事件
 *
 */
public class ReConnectMqttEvent {

	public ReConnectMqttEvent() {}
}
