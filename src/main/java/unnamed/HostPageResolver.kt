package unnamed

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.regex.Pattern
import okhttp3.Request
import xyz.bralenix.animetv.model.LinkPlay

/**
 * Reads the media links of a video host's player page, for the hosts AnimeLoader.playLink sends
 * here (VideoHosts.kt): the page is fetched with the referer, a packed player script in it is
 * unpacked, and every media file it names (a file/src/url value, as in a sources list or a
 * <source> tag, with the label or res after it as quality) becomes a link played with the page as
 * referer; an HLS master playlist gives one link per variant. The links reach the callback on the
 * main thread, an empty list when the page names none; a failed request is only logged.
 */
object HostPageResolver {
    private val MEDIA = Pattern.compile(
        "(?:file|src|url)[\"']?\\s*[:=]\\s*[\"']([^\"'\\s]+\\.(?:mp4|m3u8|mkv|webm)[^\"'\\s]*)[\"']" +
                "(?:[^{}<>\\n]*?(?:label|res|size)[\"']?\\s*[:=]\\s*[\"']?(\\d+))?"
    )
    private val VARIANT = Pattern.compile("#EXT-X-STREAM-INF[^\\n]*RESOLUTION=\\d+x(\\d+)[^\\n]*\\n([^\\n]+)")
    private val client by lazy { HttpClients.builder().build() }

    fun loadLinks(link: String, label: String, referer: String, subtitle: String, callback: ResultCallback<List<LinkPlay>>) {
        Observable.fromCallable { resolve(link, label, referer, subtitle) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onLinksLoaded(it) }, { Logger.log(it) })
    }

    fun resolve(link: String, label: String, referer: String, subtitle: String): List<LinkPlay> {
        var page = fetch(link, referer).replace("\\/", "/").replace("\\\"", "\"")
            .replace("&quot;", "\"").replace("&amp;", "&")
        val packed = RegexUtils.find(page, "eval\\(function\\(p,a,c,k,e,d\\).+")
        if (packed.isNotEmpty()) page += "\n" + PackedScriptUnpacker(packed).unpack()
        val links = ArrayList<LinkPlay>()
        val seen = HashSet<String>()
        val matcher = MEDIA.matcher(page)
        while (matcher.find()) {
            val file = absolute(matcher.group(1)!!, link)
            if (!seen.add(file)) continue
            val quality = matcher.group(2)?.toInt() ?: 720
            if (file.contains(".m3u8")) {
                links.addAll(hlsLinks(file, label, quality, link, subtitle))
            } else {
                links.add(LinkPlay(file, label, quality, referer = link, subtitle = subtitle))
            }
        }
        return links
    }

    // One link per variant of a master playlist; a media playlist (or one that cannot be read) is
    // played as it is.
    private fun hlsLinks(file: String, label: String, quality: Int, page: String, subtitle: String): List<LinkPlay> {
        val playlist = try {
            fetch(file, page)
        } catch (e: IOException) {
            Logger.log(e)
            ""
        }
        val links = ArrayList<LinkPlay>()
        val matcher = VARIANT.matcher(playlist.replace("\r\n", "\n"))
        while (matcher.find()) {
            val variant = absolute(matcher.group(2)!!.trim(), file)
            links.add(LinkPlay(variant, label, matcher.group(1)!!.toInt(), true, referer = page, subtitle = subtitle))
        }
        if (links.isEmpty()) links.add(LinkPlay(file, label, quality, true, referer = page, subtitle = subtitle))
        return links
    }

    private fun absolute(url: String, base: String): String = when {
        url.startsWith("http") -> url
        url.startsWith("//") -> "https:$url"
        url.startsWith("/") -> RegexUtils.originOf(base) + url
        else -> RegexUtils.baseUrl(base) + url
    }

    private fun fetch(url: String, referer: String): String {
        val request = Request.Builder().url(url).header("User-Agent", UserAgentProvider.getDefault())
        if (referer.isNotEmpty()) request.header("Referer", referer)
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} $url")
            return response.body!!.string()
        }
    }
}
