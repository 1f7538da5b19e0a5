/*
 * Gives each video host an entry point with the parameters its callers pass and forwards every one
 * of them to HostPageResolver.loadLinks in the order link, label, referer, subtitle, callback.
 * Hosts without a referer or subtitle pass empty strings in those places, so the resolver always
 * receives the same five values.
 */
package unnamed

import android.content.Context
import xyz.bralenix.animetv.model.LinkPlay

// The video hosts whose player pages HostPageResolver reads, as AnimeLoader.playLink calls them.

object VPathSource {
    /**
     * Only the referer is passed on; the subtitle is empty.
     */
    fun loadLinks(link: String, label: String, referer: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, referer, "", callback)
}

object GoogleDriveSource {
    /**
     * Passes a subtitle but no referer.
     */
    fun loadLinks(link: String, label: String, subtitle: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, "", subtitle, callback)
}

object AnimeVhaySource {
    fun loadLinks(link: String, label: String, referer: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, referer, "", callback)
}

object MoekawaiiSource {
    /**
     * Takes subtitle before referer, while the resolver expects referer before subtitle, so the
     * two are swapped here.
     */
    fun loadLinks(link: String, label: String, subtitle: String, referer: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, referer, subtitle, callback)
}

object ClipWatchingSource {
    /**
     * Passes neither a referer nor a subtitle.
     */
    fun loadLinks(link: String, label: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, "", "", callback)
}

object BalaboloSource {
    fun loadLinks(link: String, label: String, referer: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, referer, "", callback)
}

object PlayTubeSource {
    fun loadLinks(link: String, label: String, referer: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, referer, "", callback)
}

object MixdropSource {
    /**
     * Takes a whole LinkPlay and passes on its link, label, referer and subtitle.
     */
    fun loadLinks(play: LinkPlay, callback: Callback) =
        HostPageResolver.loadLinks(play.link, play.label, play.referer, play.subtitle, callback)
}

object GdrivePlayerSource {
    /**
     * Like GoogleDriveSource: a subtitle but no referer.
     */
    fun loadLinks(link: String, label: String, subtitle: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, "", subtitle, callback)
}

object PlayHbqSource {
    fun loadLinks(link: String, label: String, referer: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, referer, "", callback)
}

object ImageZipSource {
    fun loadLinks(link: String, label: String, referer: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, referer, "", callback)
}

object BestStreamSource {
    // The page is read over HTTP; the context the caller passes is not needed for that.
    fun loadLinks(@Suppress("UNUSED_PARAMETER") context: Context, link: String, label: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, "", "", callback)
}
