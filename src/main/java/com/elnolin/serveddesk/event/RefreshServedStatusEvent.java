/*
 * Holds a notify flag plus two ServedNumber lists, served and coming. Each list is stored by
 * reference without copying.
 */
package com.elnolin.serveddesk.event;

import com.elnolin.serveddesk.model.ServedNumber;

import java.util.List;

/**
 * 服务器通知刷新到号状态事件
 *
 */
public class RefreshServedStatusEvent {

	/**
	 * Defaults to false until setNotify runs, and both lists default to null.
	 */
	boolean isNotify;
	List<ServedNumber> servedList;
	List<ServedNumber> comingList;

	public boolean isNotify() {
		return isNotify;
	}

	public void setNotify(boolean _isNotify) {
		isNotify = _isNotify;
	}

	public List<ServedNumber> getComingList() {
		return comingList;
	}

	public void setComingList(List<ServedNumber> _comingList) {
		comingList = _comingList;
	}

	public List<ServedNumber> getServedList() {
		return servedList;
	}

	public void setServedList(List<ServedNumber> _servedList) {
		servedList = _servedList;
	}
}
