package com.tapcrowd.app.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A record of string values by key: a database row or a server object. A missing key and an SQL
 * NULL both read as null.
 */
public class ApiRecord {

    /** The record's values; {@link #fields} is the same map. */
    public final Map<String, String> values;
    /**
     * Both names refer to one map, so a put through either is seen through the other.
     */
    public final Map<String, String> fields;

    public ApiRecord() {
        values = new HashMap<>();
        fields = values;
    }

    /** A record of the object's values, each as text (a nested object or list as its JSON). */
    public static ApiRecord fromJson(JSONObject object) {
        ApiRecord record = new ApiRecord();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Checking isNull first makes a JSON null read as null, the same as a missing key.
            record.values.put(key, object.isNull(key) ? null : object.optString(key));
        }
        return record;
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    /** The value, or defaultValue when the key is missing or its value is null. */
    public String getOrDefault(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public String optString(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    /**
     * @param allowEmpty when false an empty value also gives defaultValue
     */
    public String optString(String key, String defaultValue, boolean allowEmpty) {
        String value = getOrDefault(key, defaultValue);
        // With allowEmpty false, a missing key and a null defaultValue throw NullPointerException
        // here. Example: "" with default "n/a" gives "n/a".
        return allowEmpty || !value.isEmpty() ? value : defaultValue;
    }

    /** The raw (HTML) text of the value. */
    public String getRaw(String key) {
        // Gives the stored text unchanged; nothing is converted here.
        return get(key);
    }

    /** True when the key holds a value. */
    public boolean has(String key) {
        // A key that is present but holds null counts as absent.
        return values.get(key) != null;
    }

    public boolean hasKey(String key) {
        return has(key);
    }
}
