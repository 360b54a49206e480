/*
 * Implementations choose how the line is written; there is no reply or error result.
 */
package com.elnolin.serveddesk;

/**
 * Sends one text line to the queue machine.
 */
public interface ISocketSender {
    void send(String message);
}
