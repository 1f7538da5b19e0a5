/*
 * Turns an embed link into a watch URL and starts extraction, passing the original link as the
 * referer.
 */
package unnamed

import android.content.Context

object YoutubePlayer {
    fun playYoutubeLink(context: Context, link: String, label:String, callback: Callback) {
        val url = if (Regex("https?:\\/\\/[^\\/]+\\/embed\\/([^\\/]+)").matches(link)) {
            "https://www.youtube.com/watch?v=" + link.findGroup("https?:\\/\\/[^\\/]+\\/embed\\/([^\\/]+)", 1) + "&html5=1"
        } else {
            link
        }
            Logger.d("Youtube", url)
            YoutubeLinkExtractor(context, callback, label, link).extract(url, false, false)
        }
    }
