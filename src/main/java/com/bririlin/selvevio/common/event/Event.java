package com.bririlin.selvevio.common.event;

import android.os.Bundle;

/**
 * A named event with an optional Bundle of properties, built by {@link EventCentre#send}.
 */
public class Event {

    private final String mName;
    private final Bundle mData;

    public Event(String name, Bundle data) {
        mName = name;
        mData = data;
    }

    public String getName() {
        return mName;
    }

    public boolean isType(String eventName) {
        return mName != null && mName.equals(eventName);
    }

    /**
     * Null when the property is absent.
     */
    public String getStringProperty(String key) {
        return mData != null ? mData.getString(key) : null;
    }

    /**
     * 0 when the property is absent.
     */
    public long getLongProperty(String key) {
        return mData != null ? mData.getLong(key, 0L) : 0L;
    }
}
