package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 4's prepared callback, written for this project: the media set on the
 * VideoView became ready to play.
 */
public interface OnPreparedListener {
    void onPrepared();
}
