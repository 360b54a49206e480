/*
 * Field-less marker. ServerErrorHandler posts a new instance of it on the default EventBus.
 */
package com.elnolin.serveddesk.event;

/**
 * 退出登陆通知事件
 *
 */
public class LogoutEvent {

	public LogoutEvent() {}
}
