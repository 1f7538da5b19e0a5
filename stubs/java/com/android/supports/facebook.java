package com.android.supports;

import android.app.Activity;

/**
 * Stand-in for the unknown "com.android.supports" SDK helper, written for this project.
 * The SDK is not available; attach(Activity) is the one member the app calls and it does nothing.
 */
public final class facebook {
    private facebook() {
    }

    public static void attach(Activity activity) {
    }
}
