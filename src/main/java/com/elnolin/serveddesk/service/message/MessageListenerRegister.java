/*
 * Keeps an ordered list of message listeners and sends each Android Message to all of them. One
 * ReentrantLock makes registration and dispatch run one at a time. A side map, keyed by each
 * listener's simple class name, lets a new listener replace an earlier one of the same class. At
 * most one instance per simple class name stays registered.
 */
package com.elnolin.serveddesk.service.message;

import android.os.Message;
import android.util.Log;

import com.elnolin.serveddesk.IMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MessageListenerRegister {
    private List<IMessageListener> listeners;
    private Lock lock = new ReentrantLock();
    Map<String,IMessageListener> listenerMap = new HashMap<>();

    public MessageListenerRegister() {
        listeners = new ArrayList<>();
    }

    public void registListener(IMessageListener listener) {
        lock.lock();
        try {
            Log.e("MessageListenerRegister", "name:" + listener.getClass().getSimpleName());
            // The lock is reentrant, so calling unregistListener while holding it does not
            // deadlock. The old instance is removed before the new one is added.
            if(listenerMap.containsKey(listener.getClass().getSimpleName())){
                unregistListener(listenerMap.get(listener.getClass().getSimpleName()));
            }
            listeners.add(listener);
            listenerMap.put(listener.getClass().getSimpleName(),listener);
        }finally{
            lock.unlock();
        }
    }

    public void unregistListener(IMessageListener listener) {
        lock.lock();
        try {
            listeners.remove(listener);
            // The map entry is cleared only if it still points at this exact instance, so
            // unregistering a replaced listener never removes its successor.
            if (listenerMap.get(listener.getClass().getSimpleName()) == listener) {
                listenerMap.remove(listener.getClass().getSimpleName());
            }
        }finally{
            lock.unlock();
        }
    }

    public void dispatchMessage(Message message) {
        lock.lock();
        try {
            Iterator<IMessageListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                IMessageListener listener = iterator.next();
                // Listeners run on the caller's thread while the lock is held, so registration
                // from other threads waits until every listener has returned.
                listener.doMessageTask(message);
            }
        }finally{
            lock.unlock();
        }
    }
}
