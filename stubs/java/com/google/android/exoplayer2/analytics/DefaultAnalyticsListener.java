package com.google.android.exoplayer2.analytics;

import android.view.Surface;

import androidx.annotation.Nullable;

/**
 * Stand-in for ExoPlayer 2.11's DefaultAnalyticsListener (dropped before the served 2.14.2),
 * written for this project: an AnalyticsListener whose methods all do nothing, plus 2.11's
 * onRenderedFirstFrame(EventTime, Surface), which 2.14.2's onRenderedFirstFrame calls.
 */
public abstract class DefaultAnalyticsListener implements AnalyticsListener {

    public void onRenderedFirstFrame(EventTime eventTime, @Nullable Surface surface) {
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        onRenderedFirstFrame(eventTime, output instanceof Surface ? (Surface) output : null);
    }
}
