package com.ironsource.mediationsdk;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

/**
 * Stand-in for the IronSource ad SDK, written for this project. Ad services are not rebuilt:
 * no ad is ever loaded or shown; a load reports a failure to the listener on the main thread.
 */
public final class IronSource {
    /** Error code reported when no ad can be served. */
    public static final int ERROR_NO_FILL = 509;

    private static InterstitialListener interstitialListener;

    private IronSource() {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void removeInterstitialListener() {
        interstitialListener = null;
    }

    public static void loadInterstitial() {
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener != null) {
                listener.onInterstitialAdLoadFailed(new IronSourceError(ERROR_NO_FILL, "No ads to show"));
            }
        });
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(String placementName) {
        InterstitialListener listener = interstitialListener;
        if (listener != null) {
            listener.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_FILL, "No ads to show"));
        }
    }
}
