package com.bririlin.selvevio.common.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers named events to registered listeners on the main thread. Events sent from other
 * threads are posted to the main looper; events sent on the main thread are delivered at once.
 * A listener is registered at most once per event name. Listeners may (un)register while an
 * event is being delivered: a listener removed during delivery is not called afterwards.
 */
public class EventCentre {

    private final Map<String, CopyOnWriteArrayList<EventListener>> mListeners = new ConcurrentHashMap<String, CopyOnWriteArrayList<EventListener>>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public EventCentre() {
    }

    public void registerEventListener(EventListener listener, String... eventNames) {
        for (String name : eventNames) {
            listenersFor(name).addIfAbsent(listener);
        }
    }

    /**
     * Removes the listener from every event it is registered for.
     */
    public void unregisterEventListener(EventListener listener) {
        for (List<EventListener> listeners : mListeners.values()) {
            listeners.remove(listener);
        }
    }

    public void unregisterEventListener(String eventName, EventListener listener) {
        List<EventListener> listeners = mListeners.get(eventName);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void send(String eventName) {
        send(eventName, null);
    }

    public void send(final String eventName, Bundle data) {
        final Event event = new Event(eventName, data);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(eventName, event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(eventName, event);
                }
            });
        }
    }

    private void dispatch(String eventName, Event event) {
        List<EventListener> listeners = mListeners.get(eventName);
        if (listeners == null) {
            return;
        }
        // Iterates over a snapshot; the contains check skips listeners removed meanwhile.
        for (EventListener listener : listeners) {
            if (listeners.contains(listener)) {
                listener.handleEvent(event);
            }
        }
    }

    private synchronized CopyOnWriteArrayList<EventListener> listenersFor(String eventName) {
        CopyOnWriteArrayList<EventListener> listeners = mListeners.get(eventName);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<EventListener>();
            mListeners.put(eventName, listeners);
        }
        return listeners;
    }
}
