/*
 * Event object that carries whether the network is connected; the constructor sets the flag and
 * nothing here changes it afterwards.
 */
package com.elnolin.serveddesk.event;

/**
 * 网络状态变化事件 (network connected / disconnected)
 *
 */
public class NetWorkChangeEvent {

	boolean connected;

	public NetWorkChangeEvent(boolean _connected) {
		connected = _connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
