/*
 * Holds one option, a fixed ID with a map of named strings; setting a name again replaces its
 * value.
 */
package com.norletor.settingsprovider;

import java.util.HashMap;
import java.util.Map;

/**
 * A settings option: an ID with named string attributes.
 */
public class SettingsExtendedOption {

    private final String id;
    private final Map<String, String> strings = new HashMap<>();

    public SettingsExtendedOption(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public void setString(String name, String value) {
        strings.put(name, value);
    }

    public String getString(String name) {
        // Null for a name that was never set.
        return strings.get(name);
    }
}
