package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseUI Auth, written for this project (sign-in services are not rebuilt):
 * the sign-in intent opens SignInStandInActivity, which signs nobody in and returns
 * RESULT_CANCELED.
 */
public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        /**
         * A provider given twice is simply added twice here, whereas FirebaseUI throws
         * IllegalArgumentException when a provider is set more than once.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            providers.clear();
            for (IdpConfig config : configs) {
                providers.add(config.getProviderId());
            }
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(SignInStandInActivity.ACTION_SIGN_IN);
            intent.putStringArrayListExtra(SignInStandInActivity.EXTRA_PROVIDERS, providers);
            return intent;
        }
    }
}
