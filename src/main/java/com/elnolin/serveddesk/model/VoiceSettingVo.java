/*
 * Holds one voice setting: an entity id, three shorts (type, sex and num), plus file URL and
 * version strings. Unlike QueueSeat and ShopStatusVo, it does not extend BaseModel, so toString is
 * Object's default.
 */
package com.elnolin.serveddesk.model;

/**
 * 语音设置详情
 *
 */
public class VoiceSettingVo{

    String entityId;

    /**
     * type, sex and num are shorts stored as given, with no range check, and they default to 0.
     */
    short type;

    short sex;

    short num;

    String fileUrl;

    /**
     * Stored as a string, and this class does no version comparison.
     */
    String version;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String _entityId) {
        entityId = _entityId;
    }

    public short getType() {
        return type;
    }

    public void setType(short _type) {
        type = _type;
    }

    public short getSex() {
        return sex;
    }

    public void setSex(short _sex) {
        sex = _sex;
    }

    public short getNum() {
        return num;
    }

    public void setNum(short _num) {
        num = _num;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String _fileUrl) {
        fileUrl = _fileUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String _version) {
        version = _version;
    }
}
