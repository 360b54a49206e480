/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * 刷新叫号列表事件
 *
 */
public class RefreshQueueCallerListEvent {

	public RefreshQueueCallerListEvent() {}
}
