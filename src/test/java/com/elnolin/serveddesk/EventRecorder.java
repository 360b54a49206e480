/*
 * Collects EventBus events for test assertions: the constructor registers with the default bus,
 * onEvent keeps every posted object, of filters them by type, and stop unregisters. The list is a
 * CopyOnWriteArrayList, so events posted from background threads can be added while a test is
 * reading it.
 */
package com.elnolin.serveddesk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records every EventBus event the app posts while it is registered (on any thread). */
public class EventRecorder {
    private final List<Object> events = new CopyOnWriteArrayList<>();

    public EventRecorder() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Returns a new list in arrival order; events that come later do not change a list already
     * returned.
     */
    public <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }
}
