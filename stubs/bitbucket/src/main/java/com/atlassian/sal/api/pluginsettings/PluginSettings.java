// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api.pluginsettings;

import java.util.concurrent.ConcurrentHashMap;

/** Settings as an in-memory map. */
public class PluginSettings {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
