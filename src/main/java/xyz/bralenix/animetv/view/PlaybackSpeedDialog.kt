package xyz.bralenix.animetv.view

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

import xyz.kicu.animevsub.R

private val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/**
 * Lets the user pick a playback speed; the current one is checked. onSpeed gets the new speed.
 */
fun showPlaybackSpeedDialog(context: Context, currentSpeed: Float, onSpeed: (Float) -> Unit) {
    MaterialDialog(context).show {
        title(R.string.playback_speed)
        listItemsSingleChoice(
            items = speeds.map { "${it}X" },
            initialSelection = speeds.indexOfFirst { it == currentSpeed }
        ) { _, index, _ -> onSpeed(speeds[index]) }
        positiveButton(R.string.ok)
        negativeButton(R.string.cancel)
    }
}
