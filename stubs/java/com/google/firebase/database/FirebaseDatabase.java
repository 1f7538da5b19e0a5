package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database, written for this project (the service is not rebuilt):
 * one in-memory tree per process. Values are stored as Firebase stores them (maps as HashMap,
 * whole numbers as Long) and value listeners hear the current value, then every change under
 * or above their path, on the main thread.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * Data lives only in this process's memory: nothing is synced to a server or kept after the
     * process ends, unlike Firebase.
     */
    private final HashMap<String, Object> root = new HashMap<>();
    private final List<DatabaseReference.Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    synchronized Object read(String[] keys) {
        Object node = root;
        for (String key : keys) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    void write(String[] keys, Object value) {
        synchronized (this) {
            if (keys.length == 0) {
                root.clear();
                if (value instanceof Map) {
                    root.putAll((Map<String, Object>) copy(value));
                }
            } else {
                HashMap<String, Object> node = root;
                for (int i = 0; i < keys.length - 1; i++) {
                    Object child = node.get(keys[i]);
                    if (!(child instanceof HashMap)) {
                        if (value == null) {
                            break;
                        }
                        child = new HashMap<String, Object>();
                        node.put(keys[i], child);
                    }
                    node = (HashMap<String, Object>) child;
                }
                String last = keys[keys.length - 1];
                if (value == null) {
                    node.remove(last);
                } else {
                    node.put(last, copy(value));
                }
            }
        }
        notifyChanged(keys);
    }

    void register(DatabaseReference.Registration registration) {
        synchronized (this) {
            registrations.add(registration);
        }
        deliver(registration);
    }

    private void notifyChanged(String[] keys) {
        List<DatabaseReference.Registration> affected = new ArrayList<>();
        synchronized (this) {
            for (DatabaseReference.Registration registration : registrations) {
                if (DatabaseReference.related(registration.keys, keys)) {
                    affected.add(registration);
                }
            }
        }
        for (DatabaseReference.Registration registration : affected) {
            deliver(registration);
        }
    }

    private void deliver(DatabaseReference.Registration registration) {
        // Listeners here only ever get onDataChange; Firebase also calls onCancelled, for example
        // when reading the path is denied.
        mainHandler.post(() -> registration.listener.onDataChange(new DataSnapshot(read(registration.keys))));
    }

    /** Deep copy into Firebase's own value types. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        // Any other object is stored as the same reference, while Firebase turns a plain Java
        // object's bean properties into a map of values.
        return value;
    }
}
