/*
 * Field-less marker type, so receivers learn everything from its class alone.
 */
package com.elnolin.serveddesk.event;

/**
 * 通知获取到号列表事件
 *
 */
public class NotifyGetServedListEvent {

	public NotifyGetServedListEvent() {}
}
