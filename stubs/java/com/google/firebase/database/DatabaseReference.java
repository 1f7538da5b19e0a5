package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's reference, written for this project: a path in
 * FirebaseDatabase's in-memory tree.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] keys;

    DatabaseReference(FirebaseDatabase database, String[] keys) {
        this.database = database;
        this.keys = keys;
    }

    public Task<Void> setValue(Object value) {
        database.write(keys, value);
        // The task is already complete here; Firebase completes it only once the server has
        // applied the write, and fails it if the write is rejected.
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(keys, listener));
        return listener;
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    /** True when one path lies on or under the other. */
    static boolean related(String[] a, String[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (!a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }

    static final class Registration {
        final String[] keys;
        final ValueEventListener listener;

        Registration(String[] keys, ValueEventListener listener) {
            this.keys = keys;
            this.listener = listener;
        }
    }
}
