/*
 * Marker type with no fields, so only its class signals a change.
 */
package com.elnolin.serveddesk.event;

/**
 * 模块标志变化事件
 *
 */
public class ModuleFlagChangeEvent {

	public ModuleFlagChangeEvent() {}
}
