package com.bririlin.selvevio.common.event;

/**
 * Receives the events it was registered for on an {@link EventCentre}, always on the main thread.
 */
public interface EventListener {

    void handleEvent(Event event);
}
