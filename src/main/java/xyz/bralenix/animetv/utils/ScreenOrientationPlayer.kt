/*
 * Enumerates the two orientations, PORTRAIT and LANDSCAPE, with no extra data or behaviour.
 */
package xyz.bralenix.animetv.utils

enum class ScreenOrientationPlayer {
    PORTRAIT,
    LANDSCAPE
}
