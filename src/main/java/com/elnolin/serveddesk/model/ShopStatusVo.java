/*
 * Data holder for a shop status record. It keeps identifiers, several int flags, long time and day
 * values, a batch number, a remark, a conf string and a module flag. Every field has a plain
 * getter and setter with no validation, and toString serializes the object to JSON through
 * BaseModel.
 */
package com.elnolin.serveddesk.model;

/**
 * 商户状态信息
 *
 */
public class ShopStatusVo extends BaseModel {

	private String id;
	private String entityId;
	/**
	 * isValid, isRunning, isLock and isPredictionOpen keep raw int values. Unlike
	 * QueueSeat.isLimit, no boolean view is derived from them here.
	 */
	private int isValid;
	/**
	 * Time and day values are longs whose unit this class does not fix, and they default to 0.
	 */
	private long createTime;
	private long opTime;
	private int lastVer;
	private int isRunning;
	private long currentDay;
	private String currentBatchNo;
	private int isLock;
	private int isPredictionOpen;
	private String queueRemark;
	/**
	 * Kept as an opaque string that nothing in this class parses.
	 */
	private String conf;
	private long lastTestTime;
	/**
	 * A raw int whose individual values or bits are not decoded anywhere in this class.
	 */
	private int moduleFlag;

	public String getId() {
		return id;
	}

	public void setId(String _id) {
		id = _id;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String _entityId) {
		entityId = _entityId;
	}

	public int getIsValid() {
		return isValid;
	}

	public void setIsValid(int _isValid) {
		isValid = _isValid;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long _createTime) {
		createTime = _createTime;
	}

	public long getOpTime() {
		return opTime;
	}

	public void setOpTime(long _opTime) {
		opTime = _opTime;
	}

	public int getLastVer() {
		return lastVer;
	}

	public void setLastVer(int _lastVer) {
		lastVer = _lastVer;
	}

	public int getIsRunning() {
		return isRunning;
	}

	public void setIsRunning(int _isRunning) {
		isRunning = _isRunning;
	}

	public long getCurrentDay() {
		return currentDay;
	}

	public void setCurrentDay(long _currentDay) {
		currentDay = _currentDay;
	}

	public String getCurrentBatchNo() {
		return currentBatchNo;
	}

	public void setCurrentBatchNo(String _currentBatchNo) {
		currentBatchNo = _currentBatchNo;
	}

	public int getIsLock() {
		return isLock;
	}

	public void setIsLock(int _isLock) {
		isLock = _isLock;
	}

	public int getIsPredictionOpen() {
		return isPredictionOpen;
	}

	public void setIsPredictionOpen(int _isPredictionOpen) {
		isPredictionOpen = _isPredictionOpen;
	}

	public String getQueueRemark() {
		return queueRemark;
	}

	public void setQueueRemark(String _queueRemark) {
		queueRemark = _queueRemark;
	}

	public String getConf() {
		return conf;
	}

	public void setConf(String _conf) {
		conf = _conf;
	}

	public long getLastTestTime() {
		return lastTestTime;
	}

	public void setLastTestTime(long _lastTestTime) {
		lastTestTime = _lastTestTime;
	}

	public int getModuleFlag() {
		return moduleFlag;
	}

	public void setModuleFlag(int _moduleFlag) {
		moduleFlag = _moduleFlag;
	}
}
