package xyz.bralenix.animetv.api.okru

import unnamed.Callback
import unnamed.HostPageResolver

/** ok.ru videos: the player page's media links, read by HostPageResolver. */
object OkRu {
    fun loadLinks(link: String, label: String, callback: Callback) =
        HostPageResolver.loadLinks(link, label, "", "", callback)
}
