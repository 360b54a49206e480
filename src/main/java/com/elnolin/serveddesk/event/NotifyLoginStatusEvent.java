/*
 * Mutable event carrying the same four values that ShareHelper.setLoginStatus stores: entity id,
 * shop name, session id and member id. Setters fill the fields one by one, and nothing here checks
 * that any of them is present.
 */
package com.elnolin.serveddesk.event;

/**
 * 通知登录状态事件 (login status handed over by the queue machine over LAN)
 *
 */
public class NotifyLoginStatusEvent {

	String entityId;
	String shopName;
	String sessionId;
	String memberId;

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String _entityId) {
		entityId = _entityId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String _shopName) {
		shopName = _shopName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String _sessionId) {
		sessionId = _sessionId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String _memberId) {
		memberId = _memberId;
	}
}
