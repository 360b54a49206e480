/*
 * Carries a list of QueueSeat entries. The setter keeps the caller's list reference rather than
 * copying it.
 */
package com.elnolin.serveddesk.event;

import com.elnolin.serveddesk.model.QueueSeat;

import java.util.List;

/**
 * 接收到桌位列表事件
 *
 */
public class ReceivedQueueSeatListEvent {

	private List<QueueSeat> queueSeatList ;

	public List<QueueSeat> getQueueSeatList() {
		return queueSeatList;
	}

	public void setQueueSeatList(List<QueueSeat> _queueSeatList) {
		queueSeatList = _queueSeatList;
	}

	/**
	 * With a standard list, each QueueSeat inside is printed by BaseModel's JSON toString.
	 */
	@Override
	public String toString() {
		return "ReceivedQueueSeatListEvent{" +
				"queueSeatList=" + queueSeatList +
				'}';
	}
}
