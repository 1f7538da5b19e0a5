package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for FirebaseUI's sign-in screen, written for this project (sign-in services are not
 * rebuilt): it signs nobody in and finishes at once with RESULT_CANCELED.
 */
public class SignInStandInActivity extends Activity {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    static final String EXTRA_PROVIDERS = "providers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
