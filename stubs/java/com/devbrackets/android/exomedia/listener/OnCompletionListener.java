package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 4's completion callback, written for this project: playback reached the
 * end of the media.
 */
public interface OnCompletionListener {
    void onCompletion();
}
