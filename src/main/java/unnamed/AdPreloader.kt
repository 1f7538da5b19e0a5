package unnamed

import android.content.Context

/**
 * Loads the next interstitial ahead of its use.
 */
object AdPreloader {
    fun get(context: Context): AdsManager = AdsManager.getInstance(context)
}
