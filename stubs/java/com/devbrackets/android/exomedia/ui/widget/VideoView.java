package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * Stand-in for ExoMedia 4's VideoView, written for this project on the served ExoPlayer 2.14.2:
 * a SimpleExoPlayer drawing into a TextureView that is fitted, centred, to the video's aspect
 * ratio. start/pause set play-when-ready (isPlaying reports it); the prepared, completion and
 * buffering (polled each second) listeners are told as ExoMedia tells them.
 */
public class VideoView extends FrameLayout {
    private static final long BUFFER_UPDATE_INTERVAL_MS = 1000;

    private final TextureView textureView;
    private final SimpleExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable bufferUpdate = this::updateBuffer;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferUpdateListener onBufferUpdateListener;
    private AnalyticsListener analyticsListener;
    private boolean prepared;
    private int lastBufferPercent = -1;
    private float videoAspectRatio;
    private Uri videoUri;

    public VideoView(Context context) {
        this(context, null);
    }

    /**
     * attrs reaches only FrameLayout: ExoMedia's own layout attributes, such as useDefaultControls
     * or useTextureViewBacking, are not read here, and a TextureView is used in every case.
     */
    public VideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        player = new SimpleExoPlayer.Builder(context).build();
        player.setVideoTextureView(textureView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                onStateChanged(state);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                videoAspectRatio = videoSize.height == 0 ? 0f
                        : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
                requestLayout();
            }
        });
    }

    private void onStateChanged(int state) {
        if (state == Player.STATE_READY && !prepared) {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        } else if (state == Player.STATE_ENDED) {
            handler.removeCallbacks(bufferUpdate);
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        }
    }

    private void updateBuffer() {
        int percent = player.getBufferedPercentage();
        if (percent != lastBufferPercent && onBufferUpdateListener != null) {
            onBufferUpdateListener.onBufferingUpdate(percent);
        }
        lastBufferPercent = percent;
        handler.postDelayed(bufferUpdate, BUFFER_UPDATE_INTERVAL_MS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspectRatio <= 0 || width == 0 || height == 0) {
            return;
        }
        if (width > height * videoAspectRatio) {
            width = Math.round(height * videoAspectRatio);
        } else {
            height = Math.round(width / videoAspectRatio);
        }
        textureView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Plays uri through mediaSource; without one, uri is played as a progressive stream.
     * Playback starts once start() is called (or goes on if it already was).
     */
    public void setVideoURI(@Nullable Uri uri, @Nullable MediaSource mediaSource) {
        videoUri = uri;
        prepared = false;
        lastBufferPercent = -1;
        handler.removeCallbacks(bufferUpdate);
        if (uri == null && mediaSource == null) {
            player.stop(true);
            return;
        }
        if (mediaSource == null) {
            mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getContext()))
                    .createMediaSource(MediaItem.fromUri(uri));
        }
        player.setMediaSource(mediaSource);
        player.prepare();
        handler.post(bufferUpdate);
    }

    /** The uri last given to setVideoURI. */
    @Nullable
    public Uri getVideoUri() {
        return videoUri;
    }

    public void setOnPreparedListener(@Nullable OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(@Nullable OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferUpdateListener(@Nullable OnBufferUpdateListener listener) {
        onBufferUpdateListener = listener;
    }

    public void setAnalyticsListener(@Nullable AnalyticsListener listener) {
        if (analyticsListener != null) {
            player.removeAnalyticsListener(analyticsListener);
        }
        analyticsListener = listener;
        if (listener != null) {
            player.addAnalyticsListener(listener);
        }
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    /** True from start() until pause(), as in ExoMedia, also while buffering. */
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long milliSeconds) {
        player.seekTo(milliSeconds);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** The media's length in milliseconds, 0 while it is not known. */
    public long getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public boolean setPlaybackSpeed(float speed) {
        player.setPlaybackParameters(new PlaybackParameters(speed));
        return true;
    }

    public float getPlaybackSpeed() {
        return player.getPlaybackParameters().speed;
    }

    /** Frees the player; the view plays nothing after this. */
    public void release() {
        handler.removeCallbacks(bufferUpdate);
        player.release();
    }
}
