/*
 * Stand-in for Google Analytics SDK v3's MapBuilder (the SDK is not on Maven Central): builds the
 * hit's parameter map that Tracker.send() takes (and the stand-in Tracker drops).
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label);
        return builder.set("&ev", value == null ? null : Long.toString(value));
    }

    public MapBuilder set(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
