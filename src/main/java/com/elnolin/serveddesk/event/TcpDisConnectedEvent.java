/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * tcp断开事件
 *
 */
public class TcpDisConnectedEvent {

	public TcpDisConnectedEvent() {}
}
