package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's snapshot, written for this project: the value at a
 * path when a listener was told (null when nothing is stored there).
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
