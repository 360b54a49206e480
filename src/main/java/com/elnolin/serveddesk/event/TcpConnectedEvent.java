/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * tcp连接事件
 *
 */
public class TcpConnectedEvent {

	public TcpConnectedEvent() {}
}
