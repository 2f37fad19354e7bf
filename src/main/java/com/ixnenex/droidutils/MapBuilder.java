/*
 * Collects string pairs through chained add calls into one HashMap; a repeated key keeps the last
 * value added, and a null key or value is stored as given.
 */
package com.ixnenex.droidutils;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<>();

    public static MapBuilder newInstance() {
        return new MapBuilder();
    }

    public MapBuilder add(String key, String value) {
        mMap.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        // Returns the builder's own map, not a copy, so a later add on the same builder still
        // changes a map already handed out.
        return mMap;
    }
}
