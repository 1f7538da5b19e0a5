/*
 * Screen facts taken from the context's resources and system services: size in pixels, system bar
 * heights, and whether the device is a TV.
 */
package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object ScreenUtils {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun getStatusBarHeight(context: Context): Int = systemDimen(context, "status_bar_height")

    fun getNavigationBarHeight(context: Context): Int = systemDimen(context, "navigation_bar_height")

    /**
     * The device counts as a TV in television UI mode or when the leanback feature is present.
     */
    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                || context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    private fun systemDimen(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        // Reads the platform's own dimen by name; an unknown name gives 0 instead of throwing.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
