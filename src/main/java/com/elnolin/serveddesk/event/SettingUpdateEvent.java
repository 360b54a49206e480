/*
 * Holds one short update type code. toString prints it unquoted, for example
 * SettingUpdateEvent{updateType=2}.
 */
package com.elnolin.serveddesk.event;

/**
 * 设置更新事件
 *
 */
public class SettingUpdateEvent {

	short updateType;

	public short getUpdateType() {
		return updateType;
	}

	public void setUpdateType(short _updateType) {
		updateType = _updateType;
	}

	@Override
	public String toString() {
		return "SettingUpdateEvent{" +
				"updateType=" + updateType +
				'}';
	}
}
