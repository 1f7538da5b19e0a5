/*
 * Loads a full-screen ad by trying placements one after another. It wraps the caller's listener so
 * that a failed placement moves on to the next one while the other events pass through. Only one
 * ad is held at a time, and show and isReady act on it.
 */
package unnamed

import android.content.Context
import org.json.JSONArray
import org.json.JSONException

/**
 * A full-screen ad from a config: one placement name, or a JSON array of placements (names, or
 * objects with an "id"), tried in order until one loads. The listener hears onAdFailed when none
 * loads.
 */
open class FullScreenAd(private val context: Context) {
    private var placements: List<String> = emptyList()
    private var listener: BaseAd.Listener? = null
    private var ad: BaseAd? = null

    fun setConfig(config: String) {
        // For example, "abc" gives [abc], a blank config gives none, and a JSON array gives each
        // object's id or each plain entry.
        placements = if (!config.trim().startsWith("[")) {
            listOf(config.trim()).filter { it.isNotEmpty() }
        } else try {
            val array = JSONArray(config)
            (0 until array.length()).map { array.optJSONObject(it)?.optString("id") ?: array.getString(it) }
        } catch (e: JSONException) {
            Logger.logError(e)
            emptyList()
        }
    }

    fun setListener(listener: BaseAd.Listener) {
        this.listener = listener
    }

    val isReady: Boolean
        get() = ad?.isReady == true

    fun load() {
        loadPlacement(0)
    }

    private fun loadPlacement(index: Int) {
        // The previous ad is destroyed before the next placement starts; past the last placement
        // the listener hears onAdFailed once.
        ad?.destroy()
        ad = null
        if (index >= placements.size) {
            listener?.onAdFailed()
            return
        }
        val forward = object : BaseAd.Listener {
            override fun onAdLoaded() { listener?.onAdLoaded() }
            override fun onAdFailed() { loadPlacement(index + 1) }
            override fun onAdShowed() { listener?.onAdShowed() }
            override fun onAdClosed() { listener?.onAdClosed() }
            override fun onAdClicked() { listener?.onAdClicked() }
        }
        ad = IronSourceInterstitialAd(context, forward, placements[index]).also { it.load() }
    }

    fun show() {
        ad?.show()
    }

    fun destroy() {
        ad?.destroy()
        ad = null
    }
}
