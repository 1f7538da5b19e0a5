/*
 * Turns touch events on the video view into player gestures. onTouch feeds each event to a
 * GestureDetector, which reports a confirmed single tap as onTap. The first scroll of a gesture
 * picks one mode from the drag direction and the half where the finger went down, and records the
 * starting brightness, volume and a zero seek offset. Later scrolls of the same gesture apply the
 * drag to that mode, measured from the down point as a fraction of the view's height or width. On
 * lift or cancel, onTouch performs any pending seek and resets the mode, so the next gesture
 * chooses again.
 */
package xyz.bralenix.animetv.view.widget

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent

import com.devbrackets.android.exomedia.ui.widget.VideoView

import kotlin.math.abs

import unnamed.PlayerSettings

/**
 * Touch gestures over the player: a tap, a vertical swipe on the left half for brightness, on the
 * right half for volume, and a horizontal swipe to seek (the full width is 90 s), applied when the
 * finger lifts.
 */
class HandleGesturePlayer(
    private val activity: Activity,
    private val videoView: VideoView,
    private val listener: Listener
) {
    interface Listener {
        fun onTap()
        fun onBrightnessChanged(percent: Int)
        fun onVolumeChanged(percent: Int)
        fun onSeeking(duration: Long, progress: Int)
        fun onSeekEnd()
    }

    /**
     * NONE means either that no scroll has happened yet or that the gesture was refused (setting
     * off or duration unknown); a refused gesture stays idle until the finger lifts.
     */
    private enum class Mode { NONE, BRIGHTNESS, VOLUME, SEEK }

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var mode = Mode.NONE
    private var startBrightness = 0f
    private var startVolume = 0
    private var seekOffset = 0

    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down makes the detector go on to report scrolls and taps for this
        // gesture.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener.onTap()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The scroll is ignored when the detector has no down event for it.
            if (e1 == null) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            if (mode == Mode.NONE) start(e1, dx, dy)
            when (mode) {
                // An upward drag has a negative dy, so it is negated: dragging up the full height
                // adds 1.0 to brightness.
                Mode.BRIGHTNESS -> changeBrightness(-dy / videoView.height)
                Mode.VOLUME -> changeVolume(-dy / videoView.height)
                Mode.SEEK -> seeking(dx / videoView.width)
                Mode.NONE -> {}
            }
            return true
        }
    })

    private fun start(down: MotionEvent, dx: Float, dy: Float) {
        // The first scroll fixes the direction: more horizontal than vertical means seek, allowed
        // only when the duration is above 0. A vertical drag on the left half means brightness and
        // on the right half volume, each only when its setting is on.
        mode = if (abs(dx) > abs(dy)) {
            if (videoView.duration > 0) Mode.SEEK else Mode.NONE
        } else if (down.x < videoView.width / 2) {
            if (PlayerSettings.isBrightnessGestureEnabled(activity)) Mode.BRIGHTNESS else Mode.NONE
        } else {
            if (PlayerSettings.isVolumeGestureEnabled(activity)) Mode.VOLUME else Mode.NONE
        }
        val brightness = activity.window.attributes.screenBrightness
        // A negative screenBrightness means the window follows the system setting, so the drag
        // starts from the middle, 0.5.
        startBrightness = if (brightness < 0) 0.5f else brightness
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        seekOffset = 0
    }

    private fun changeBrightness(fraction: Float) {
        // The 0.01 floor keeps the screen from going fully dark. Starting at 0.5, a drag up half
        // the height reaches 1.0, the top of the clamp.
        val brightness = (startBrightness + fraction).coerceIn(0.01f, 1f)
        val attributes = activity.window.attributes
        attributes.screenBrightness = brightness
        activity.window.attributes = attributes
        listener.onBrightnessChanged((brightness * 100).toInt())
    }

    private fun changeVolume(fraction: Float) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Steps are whole volume units: with a max of 15, a drag up 40% of the height adds (0.4 *
        // 15).toInt() = 6.
        val volume = (startVolume + (fraction * max).toInt()).coerceIn(0, max)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        // A max of 0 reports 0 percent instead of dividing by it.
        listener.onVolumeChanged(if (max > 0) volume * 100 / max else 0)
    }

    private fun seeking(fraction: Float) {
        // The offset is clamped so the target stays within 0..duration.
        val position = videoView.currentPosition
        // A full-width drag is 90000 ms. From position 10000, a drag left by half the width asks
        // for -35000, which is clamped to 0, so the offset is -10000.
        val target = (position + (fraction * 90000).toLong()).coerceIn(0, videoView.duration)
        // Only the offset is kept here; the seek itself waits until onTouch sees the finger lift.
        seekOffset = (target - position).toInt()
        listener.onSeeking(videoView.duration, seekOffset)
    }

    fun onTouch(event: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(event)
        // A cancel is handled like a lift, so an interrupted seek is still performed and the mode
        // is reset.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            if (mode == Mode.SEEK) {
                // The target is rebuilt from the position at lift time, which may have moved on
                // while playing, and clamped again.
                videoView.seekTo((videoView.currentPosition + seekOffset).coerceIn(0, videoView.duration))
                listener.onSeekEnd()
            }
            mode = Mode.NONE
        }
        return handled
    }
}
