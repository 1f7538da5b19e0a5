package unnamed

import android.content.Context
import android.util.SparseArray
import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile
import xyz.bralenix.animetv.model.LinkPlay

class YoutubeLinkExtractor(
    context: Context?,
    private val callback: Callback?,
    private val label: String?,
    private val link: String?
) :
    YouTubeExtractor(context) {
    override fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, videoMeta: VideoMeta?) {
        val list: MutableList<LinkPlay> = ArrayList()
        if (ytFiles != null) {
            // Covers indices 0 through size()-1, reading keys and values by position.
            for (i in 0 until ytFiles.size()) {
                val itag: Int = ytFiles.keyAt(i)
                val ytFile: YtFile = ytFiles.valueAt(i)
                // Keeps only formats whose audioBitrate is -1; every format is still logged below.
                if (ytFile.format.audioBitrate == -1) {
                    list.add(
                        LinkPlay(
                            ytFile.url,
                            label ?: "",
                            ytFile.format.height,
                            referer = link ?: ""
                        )
                    )
                }
                Logger.d("YOUTUBE", "$itag $ytFile")
            }
        }
        // callback must be non-null. It is called even when ytFiles is null, then with an
        // empty list.
        callback!!.onLinksLoaded(list)
    }
}
