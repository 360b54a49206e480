/*
 * Wraps one InstanceDanMuVo payload behind a getter and setter. The field stays null until the
 * setter runs.
 */
package com.elnolin.serveddesk.event;

import com.elnolin.serveddesk.model.InstanceDanMuVo;

/**
 * 弹幕消息事件
 *
 */
public class InstanceBarrageMsgEvent {

	private InstanceDanMuVo instanceDanmuVo;

	public InstanceDanMuVo getInstanceDanmuVo() {
		return instanceDanmuVo;
	}

	public void setInstanceDanmuVo(InstanceDanMuVo _instanceDanmuVo) {
		instanceDanmuVo = _instanceDanmuVo;
	}
}
