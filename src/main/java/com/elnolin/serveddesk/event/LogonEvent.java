/*
 * Empty marker type with no fields, so its class alone is the signal.
 */
package com.elnolin.serveddesk.event;

/**
 * 登陆成功事件
 *
 */
public class LogonEvent {

	public LogonEvent() {}
}
