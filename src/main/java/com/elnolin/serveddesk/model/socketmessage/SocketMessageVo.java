/*
 * Outer layer of a queue-machine line, parsed in two steps. For example,
 * {"type":201,"entityId":"e1","data":"{\"mode\":1}"} first yields data as the text {"mode":1}, and
 * parsing that text gives a ModeVo with mode 1.
 */
package com.elnolin.serveddesk.model.socketmessage;

/**
 * One line from the queue machine: {"type":201..206,"entityId":"...","data":"<JSON text>"}.
 * data is a string holding the JSON of the payload, parsed again by type.
 */
public class SocketMessageVo {
    private int type;
    private String entityId;
    private String data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
