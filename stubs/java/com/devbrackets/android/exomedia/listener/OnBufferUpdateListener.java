package com.devbrackets.android.exomedia.listener;

import androidx.annotation.IntRange;

/**
 * Stand-in for ExoMedia 4's buffering callback, written for this project: how much of the media
 * is buffered, in percent of its duration.
 */
public interface OnBufferUpdateListener {
    void onBufferingUpdate(@IntRange(from = 0, to = 100) int percent);
}
