/*
 * Single callback that a registered listener implements to handle one dispatched Android Message.
 */
package com.elnolin.serveddesk;

import android.os.Message;

/**
 * Receiver of messages dispatched by MessageListenerRegister.
 */
public interface IMessageListener {
    void doMessageTask(Message message);
}
