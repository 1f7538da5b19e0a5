package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's error, written for this project.
 */
public class DatabaseError {
    private final int code;
    private final String message;

    public DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
