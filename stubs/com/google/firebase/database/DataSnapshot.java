// Stand-in for Firebase Realtime Database's DataSnapshot: the value at one path as it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    /** A node of the tree, never changed after the read. */
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, FirebaseDatabase.get(node, childRef.path.subList(ref.path.size(), childRef.path.size())));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** String, Boolean, Long, Double, Map<String, Object>, or List<Object> for children keyed 0, 1, ... */
    public Object getValue() {
        return plain(node);
    }

    /**
     * Only values already of the asked class and the number and boolean conversions below are
     * handled, and anything else throws; Firebase's getValue(Class) also maps a node onto a class
     * with a no-argument constructor and matching fields or getters.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueClass) {
        Object value = plain(node);
        if (value == null || valueClass.isInstance(value)) return (T) value;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueClass == Long.class || valueClass == long.class) return (T) Long.valueOf(number.longValue());
            if (valueClass == Integer.class || valueClass == int.class) return (T) Integer.valueOf(number.intValue());
            if (valueClass == Double.class || valueClass == double.class) return (T) Double.valueOf(number.doubleValue());
        }
        if (value instanceof Boolean && valueClass == boolean.class) return (T) value;
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueClass.getSimpleName());
    }

    /** Firebase's reading of a node: children keyed 0..n (at least half present) come back as a List. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = FirebaseDatabase.index((String) key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> entry : map.entrySet()) list.set(Integer.parseInt((String) entry.getKey()), plain(entry.getValue()));
            return list;
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) values.put((String) entry.getKey(), plain(entry.getValue()));
        return values;
    }
}
