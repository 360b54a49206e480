/*
 * Bundles a queue code, a seat type code and a uuid as three strings that are stored without
 * checks.
 */
package com.elnolin.serveddesk.event;

/**
 * 通知取号事件
 *
 */
public class NotifyQueueCodeEvent {

	String queueCode;
	String seatTypeCode;
	String uuid;

	public String getQueueCode() {
		return queueCode;
	}

	public void setQueueCode(String _queueCode) {
		queueCode = _queueCode;
	}

	public String getSeatTypeCode() {
		return seatTypeCode;
	}

	public void setSeatTypeCode(String _seatTypeCode) {
		seatTypeCode = _seatTypeCode;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String _uuid) {
		uuid = _uuid;
	}

	/**
	 * Quotes all three fields. With only queueCode set to A12 it prints queueCode='A12',
	 * seatTypeCode='null', uuid='null'.
	 */
	@Override
	public String toString() {
		return "NotifyQueueCodeEvent{" +
				"queueCode='" + queueCode + '\'' +
				", seatTypeCode='" + seatTypeCode + '\'' +
				", uuid='" + uuid + '\'' +
				'}';
	}
}
