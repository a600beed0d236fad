/*
 * Stand-in for the Firebase client (no Firebase here): a fixed copy of the data at one place of
 * the in-memory tree kept by FirebaseDatabase, taken when an event was raised.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;

    // A node is a Map<String, Object>, a leaf a Long, Double, String or Boolean; null if absent.
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = FirebaseDatabase.copy(value);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.split(path);
        Object node = value;
        for (String segment : segments) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
