package unnamed

import android.content.Context

/**
 * Starts what the app needs once per launch: the interstitial that the main screen may show.
 */
class Initializer private constructor(private val context: Context) {
    fun start() {
        AdsManager.getInstance(context).init()
    }

    companion object {
        fun get(context: Context): Initializer = Initializer(context.applicationContext)
    }
}
