package unnamed

/**
 * Stand-in for an ad network's full-screen ad: it serves no real ad. An ad counts as loaded at
 * once; show() reports it shown and closed right away, then loads the next one.
 */
open class AdProvider {
    interface Listener {
        fun onAdShowed()
        fun onAdFailed()
        fun onAdClicked()
        fun onAdClosed()
        fun onAdLoaded()
    }

    private var listener: Listener? = null
    private var ready = false

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    open fun load() {
        ready = true
        listener?.onAdLoaded()
    }

    fun isReady(): Boolean = ready

    open fun show() {
        if (!ready) return
        ready = false
        listener?.onAdShowed()
        listener?.onAdClosed()
        load()
    }
}
