/*
 * Data holder for one queue seat area. It keeps a seat type code and name, the last and current
 * queue numbers, minimum and maximum customer counts, a queue count, a short sort code and a short
 * limit flag. It inherits BaseModel's JSON toString, and the setters store values as given.
 */
package com.elnolin.serveddesk.model;

/**
 * 叫号就餐区域详情
 *
 */
public class QueueSeat extends BaseModel{

	String seatTypeCode;
	String seatTypeName;
	String lastQueueNo;
	String currentQueueNo;
	int minCustomerNum;
	int maxCustomerNum;
	int seatQueueCount;
	short sortCode;
	short isLimit;

	public String getLastQueueNo() {
		return lastQueueNo;
	}

	public void setLastQueueNo(String _lastQueueNo) {
		lastQueueNo = _lastQueueNo;
	}

	/**
	 * Returns the raw short, while isLimit() derives a boolean from the same field.
	 */
	public short getIsLimit() {
		return isLimit;
	}

	public String getCurrentQueueNo() {
		return currentQueueNo;
	}

	public void setCurrentQueueNo(String _currentQueueNo) {
		currentQueueNo = _currentQueueNo;
	}

	/**
	 * Returns true only when the field is 0, so a fresh instance reports true. A value of 1, or
	 * any other nonzero value, gives false.
	 */
	public boolean isLimit() {
		return isLimit == 0;
	}

	public void setIsLimit(short _isLimit) {
		isLimit = _isLimit;
	}

	public int getMinCustomerNum() {
		return minCustomerNum;
	}

	public void setMinCustomerNum(int _minCustomerNum) {
		minCustomerNum = _minCustomerNum;
	}

	public int getMaxCustomerNum() {
		return maxCustomerNum;
	}

	public void setMaxCustomerNum(int _maxCustomerNum) {
		maxCustomerNum = _maxCustomerNum;
	}

	public int getSeatQueueCount() {
		return seatQueueCount;
	}

	public void setSeatQueueCount(int _seatQueueCount) {
		seatQueueCount = _seatQueueCount;
	}

	public String getSeatTypeCode() {
		return seatTypeCode;
	}

	public void setSeatTypeCode(String _seatTypeCode) {
		seatTypeCode = _seatTypeCode;
	}

	public String getSeatTypeName() {
		return seatTypeName;
	}

	public void setSeatTypeName(String _seatTypeName) {
		seatTypeName = _seatTypeName;
	}

	public short getSortCode() {
		return sortCode;
	}

	public void setSortCode(short _sortCode) {
		sortCode = _sortCode;
	}
}
