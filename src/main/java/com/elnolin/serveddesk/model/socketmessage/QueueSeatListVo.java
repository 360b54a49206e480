/*
 * Wraps a list of QueueSeat objects so the list can travel as one message body.
 */
package com.elnolin.serveddesk.model.socketmessage;

import com.elnolin.serveddesk.model.QueueSeat;

import java.util.List;

public class QueueSeatListVo {
    private List<QueueSeat> queueSeatList;

    public List<QueueSeat> getQueueSeatList() {
        return queueSeatList;
    }

    public void setQueueSeatList(List<QueueSeat> queueSeatList) {
        this.queueSeatList = queueSeatList;
    }

    @Override
    public String toString() {
        // Output relies on the list's own toString, so each QueueSeat appears as its own toString
        // renders it.
        return "QueueSeatListVo{" +
                "queueSeatList=" + queueSeatList +
                '}';
    }
}
