// Stand-in for Firebase Realtime Database's FirebaseDatabase: one tree of values kept in memory.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Children are ordered as Firebase orders keys: integer keys first by value, then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = index(a);
        Integer y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String INFO = ".info";
    /** What the ".info" paths read: this client is always connected. */
    private static final Object INFO_NODE = Collections.singletonMap("connected", Boolean.TRUE);

    /**
     * The whole tree: null, or a String, Boolean, Long, Double or TreeMap of these. A write builds
     * new maps along its path and never changes a map in place, so a node once read stays as read.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: empties the tree and drops every listener, so each test starts from nothing. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.root = null;
            INSTANCE.registrations.clear();
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(List<String> path) {
        if (!path.isEmpty() && INFO.equals(path.get(0))) {
            return get(INFO_NODE, path.subList(1, path.size()));
        }
        return get(root, path);
    }

    /** Applies every (path, value) write at once, then tells each listener whose value changed. */
    synchronized void write(Map<List<String>, Object> writes) {
        Object before = root;
        for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
            root = put(root, write.getKey(), 0, normalize(write.getValue()));
        }
        for (Registration registration : registrations) {
            Object now = get(root, registration.path);
            if (!Objects.equals(get(before, registration.path), now)) {
                deliver(registration, now);
            }
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, once);
        registrations.add(registration);
        deliver(registration, read(path));
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    /** Calls the listener on the main thread, unless it was removed (or, for a single event, served) by then. */
    private void deliver(Registration registration, Object node) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!registrations.contains(registration)) return;
                if (registration.once) registrations.remove(registration);
            }
            registration.listener.onDataChange(new DataSnapshot(new DatabaseReference(this, registration.path), node));
        });
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path (null removes it); maps left empty disappear. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int from, Object value) {
        if (from == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        String key = path.get(from);
        Object child = put(copy.get(key), path, from + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    /** The stored form of a written value: whole numbers as Long, others as Double, lists as maps keyed 0, 1, ... */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof List) {
            TreeMap<String, Object> items = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) items.put(String.valueOf(i), list.get(i));
            value = items;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        throw new DatabaseException("Values of type " + value.getClass().getName() + " are not stored by this database");
    }

    static Integer index(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
