/*
 * Reads and writes the player's options in the default shared preferences, one key per option. The
 * gesture and quality switches default to true when never set.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

import xyz.bralenix.animetv.utils.ScreenOrientationPlayer

/**
 * Player options kept in the default shared preferences.
 */
object PlayerSettings {
    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Defaults to LANDSCAPE; valueOf throws if the stored text is not a constant name.
     */
    fun getScreenOrientation(context: Context): ScreenOrientationPlayer =
        ScreenOrientationPlayer.valueOf(
            prefs(context).getString("player_orientation", ScreenOrientationPlayer.LANDSCAPE.name)!!
        )

    fun setScreenOrientation(context: Context, orientation: ScreenOrientationPlayer) {
        // apply writes in the background, so the call does not wait for the disk.
        prefs(context).edit().putString("player_orientation", orientation.name).apply()
    }

    fun isBrightnessGestureEnabled(context: Context): Boolean = prefs(context).getBoolean("player_gesture_brightness", true)

    fun isVolumeGestureEnabled(context: Context): Boolean = prefs(context).getBoolean("player_gesture_volume", true)

    fun isHighQualityPreferred(context: Context): Boolean = prefs(context).getBoolean("player_high_quality", true)
}
