/*
 * Single injected map of named string parameters with typed getters. Each getter returns the
 * caller's default when the name is absent, maps to null, or cannot be parsed.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class Parameters {

    private final Map<String, String> params = new HashMap<String, String>();

    @Inject
    Parameters() {
    }

    public void set(String name, String value) {
        params.put(name, value);
    }

    public String get(String name, String defaultValue) {
        String value = params.get(name);
        // A name stored with a null value also yields the default.
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        if (params.containsKey(name)) {
            try {
                String value = params.get(name);
                if (value == null) {
                    return defaultValue;
                }
                // The shortcuts 1/t and 0/f are case-sensitive. Other text goes to
                // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false rather than the
                // default.
                if ("1".equals(value) || "t".equals(value)) {
                    return true;
                }
                if ("0".equals(value) || "f".equals(value)) {
                    return false;
                }
                return Boolean.parseBoolean(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public int getInt(String name, int defaultValue) {
        if (params.containsKey(name)) {
            try {
                // A null or non-numeric value makes parseInt throw, and the catch returns the
                // default; "12a" gives defaultValue.
                return Integer.parseInt(params.get(name));
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

}
