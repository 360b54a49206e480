/*
 * JSON-mapped push message whose fields are all optional. Which fields are filled depends on type,
 * so callers should read content or the call fields only after checking type.
 */
package com.elnolin.serveddesk.model;

/**
 * 推送消息 (push message). type selects the handling; content carries a JSON text for settings,
 * barrage and marketing messages; code/seatTypeCode or broadcastCode carry a call (type -1).
 */
public class QueuePushMessageVo extends BaseModel {
    /**
     * short covers -32768 to 32767, so the call type -1 fits. A message with no type field reads
     * as 0.
     */
    private short type;
    private String uuid;
    private String content;
    private String code;
    private String seatTypeCode;
    private String broadcastCode;

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSeatTypeCode() {
        return seatTypeCode;
    }

    public void setSeatTypeCode(String seatTypeCode) {
        this.seatTypeCode = seatTypeCode;
    }

    public String getBroadcastCode() {
        return broadcastCode;
    }

    public void setBroadcastCode(String broadcastCode) {
        this.broadcastCode = broadcastCode;
    }
}
