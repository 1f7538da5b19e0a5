/*
 * Scrapes one anime site to satisfy AnimeLoader. Search and detail pages are fetched through
 * AnimetClient and handed to AnimeHtmlParser. Playback links come from a longer path:
 * emitEpisodeLinks walks an episode page's server buttons, and parseLinks then loads each server's
 * player page and pushes batches of LinkPlay values into an RxJava emitter, sometimes after
 * decodeScript unpacks a packed player script. Each public method catches its own exceptions, so
 * callers get empty results, the input back, or partial emissions instead of errors.
 */
package unnamed

import io.reactivex.ObservableEmitter
import java.util.regex.Pattern
import org.json.JSONArray
import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class AnimetSource : AnimeLoader() {
    override fun searchAnimes(keyword: String): List<Anime> {
        return try {
            // Spaces become '+' before sending, so "one piece" is searched as "one+piece"; a null
            // body throws into the catch, which returns an empty list.
            val body = AnimetClient.instance.getApi().search(keyword.replace(" ", "+"), AnimetClient.instance.UA).execute().body()!!.string()
            AnimeHtmlParser.parseAnimeCards(body)
        }catch (ex : Exception) {
            ex.printStackTrace()
            emptyList()
        }
    }

    override fun resolveAnime(anime: Anime): Anime {
        return try {
            val body = AnimetClient.instance.getApi().fetchPage(anime.url, AnimetClient.instance.UA).execute().body()!!.string()
            AnimeHtmlParser.parseAnimeDetails(body, anime)
        }catch (ex  : Exception) {
            // On any failure the input Anime is returned untouched.
            ex.printStackTrace()
            anime
        }
    }

    override fun loadEpisodes(anime: Anime): List<Episode> {
        return try {
            // The anime's page URL is passed as the second argument here, where resolveAnime
            // passes the UA value.
            val body = AnimetClient.instance.getApi().fetchPage(anime.watchUrl, anime.url).execute().body()!!.string()
            AnimeHtmlParser.parseEpisodes(body)
        }catch (ex : Exception) {
            ex.printStackTrace()
            emptyList()
        }
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // The id must contain a dotted number pair; for an id holding "123.456" the split
            // gives movieId "123" and episodeId "456", which all three server endpoints below
            // take.
            val match = episode.id.findFirst("\\d+\\.\\d+")
            val (movieId, episodeId) = match.split(".")
            val body = AnimetClient.instance.getApi().fetchPage(episode.id, anime.watchUrl).execute().body()!!.string()
            val docSv = Jsoup.parse(body)
            // The CSRF meta token is passed to whichever server endpoint is chosen below.
            val episodeToken : String = docSv.selectFirst("meta[name=csrf-token]").attr("content")
            // Only buttons inside the first server-item block are considered.
            val spanServer = docSv.selectFirst("div.server-item").select("span.btn-sm")
            spanServer.forEach {
                val serverDesc  = it.text()
                logDebug("ANIMET", serverDesc)
                // isHrx also matches the lotus markers, so "HRX" is always skipped, "LOT" is kept
                // only when AppConfig enables lotus, and text like "VIP" is always kept.
                val isHrx = serverDesc.contains("HRX|LOT|lotus".toRegex())
                val isLotus = serverDesc.contains("LOT|lotus".toRegex()) && AppConfig.instance.isLotusEnabled()
                if (isLotus || !isHrx) {
                    val serverId = it.attr("data-index")
                    // data-index picks the endpoint: digits such as "3" go to loadServerByIndex,
                    // exactly "gp-0" to loadGpServer, anything else to loadNamedServer.
                    val body = if (serverId.matches("\\d+".toRegex())) {
                        BodyExtractor.readBody(AnimetClient.instance.getApi().loadServerByIndex(movieId, episodeId, serverId, episodeToken, episode.id))
                    } else if (serverId == "gp-0") {
                        BodyExtractor.readBody(AnimetClient.instance.getApi().loadGpServer(movieId, episodeId, serverId, episodeToken, episode.id))
                    }else {
                        BodyExtractor.readBody(AnimetClient.instance.getApi().loadNamedServer(movieId, episodeId,  serverId, episodeToken, episode.id))
                    }
                    // The first iframe src starting with http is the player page; the episode id
                    // is then sent as its referer.
                    val iframeSrc = body.findGroup("<iframe.+src=\"(http[^\"]+)", 1)
                    logDebug("ANIMET", iframeSrc)
                    parseLinks(iframeSrc, episode.id, emitter)
                }

            }
        }catch (ex : Exception) {
            // The try wraps the whole loop, so an exception on one server also stops every later
            // server.
            ex.printStackTrace()
        }
    }

    override fun getSource(): AnimeSource = AnimeSource.ANIMET

    /**
     * Tries four cases in order: a lotus URL reads the player div's data-file, an iframe yields an
     * embed link, a packed script is unpacked and its sources array read, and otherwise an inline
     * sources literal is rewritten as JSON.
     */
    fun parseLinks(url: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val body = AnimetClient.instance.getApi().fetchPage(url, referer).execute().body()!!.string()
            if (url.lowercase().contains("lotus")) {
                val file = Jsoup.parse(body).selectFirst("div.videoplayerDetail").attr("data-file")
                // Only .m3u8 or .mp4 files emit anything; any other data-file ends the call with
                // no emission.
                if (file.endsWith("m3u8")) {
                    emitHlsLinks(file, emitter)
                }else if (file.endsWith(".mp4")) {
                    val label = "[${getSource().getAnimeSourceCode()}][DR]"
                    val link  = LinkPlay(file, label)
                    emitter.onNext(listOf(link))
                }
                return
            }
            var iframeUrl = body.findGroup("<iframe.+src=\"(http[^\"]+)", 1)
            if (iframeUrl.length > 0) {
                iframeUrl = body.findGroup("<iframe.+src=\"(http[^\"]+)", 1)
                // Embed links are labelled with the iframe's host and keep the caller's referer as
                // origin.
                val label = "[${getSource().getAnimeSourceCode()}][${iframeUrl.hostName()}]"
                val playLink = LinkPlay(iframeUrl, label, origin = referer, isEmbed = true)
                emitter.onNext(listOf(playLink))
                return
            }

            // Four consecutive single-quoted arguments mark a packed script.
            val index = body.findFirst("'[^\\)']+','[^\\)']+','[^\\)']+','[^\\)']+'")
            if (index.length > 0) {
                //slightly obfuscated
                var script = decodeScript(body)
                var jsIndex = script.findFirst("'[^\\)']+','[^\\)']+','[^\\)']+','[^\\)']+'")
                if (jsIndex.length > 0) {
                    script = decodeScript(script)
                }

                jsIndex = script.findFirst("'[^\\)']+','[^\\)']+','[^\\)']+','[^\\)']+'")
                if (jsIndex.length > 0) {
                    script = decodeScript(script)
                }

                logDebug("ANIMET", script)
                val linksJsonSrc = script.findGroup("sources:(\\[.+\\])", 1)
                // A trailing comma before the closing bracket is removed so JSONArray accepts the
                // text, e.g. [{..},] becomes [{..}].
                val jsonSrc = linksJsonSrc.replace("},]", "}]")
                val sourceArray = JSONArray(jsonSrc)
                val listLinks = mutableListOf<LinkPlay>()
                for (i in 0 until  sourceArray.length()) {
                    val obj = sourceArray.getJSONObject(i)
                    val file = obj.getString("file")
                    val quality = obj.getString("label")
                    // Quality is the first run of digits in the label, else 720: "1080p" gives
                    // 1080, "HD" gives 720.
                    val qualityReal = quality.findFirstOr("\\d+", "720").toInt()
                    // Lotus HLS sources expand into one link per variant; other files become
                    // direct links with a bytes=0- range and the player URL as origin.
                    if (file.contains("lotus") && file.endsWith("m3u8")) {
                        val list = parseHlsPlaylist(file)
                        listLinks.addAll(list)
                    }else {
                        val label = "[${getSource().getAnimeSourceCode()}][DR]"
                        val link = LinkPlay(file, label, qualityReal, origin = url, range = "bytes=0-")
                        listLinks.add(link)
                    }
                }
                // All sources of this page go out in a single emission.
                emitter.onNext(listLinks)
            }else {
                // Here the sources array is a JavaScript literal; quoting the four known keys and
                // swapping single for double quotes lets it parse, e.g. {file:'a',label:'720p'}
                // becomes {"file":"a","label":"720p"}.
                var linksJsonSrc = body.findGroup("sources[^\\[]+(\\[[^\\[]+\\])", 1)
                linksJsonSrc = linksJsonSrc.replace("},]", "}]")
                linksJsonSrc = linksJsonSrc.replace("file:", "\"file\":")
                linksJsonSrc = linksJsonSrc.replace("type:", "\"type\":")
                linksJsonSrc = linksJsonSrc.replace("label:", "\"label\":")
                linksJsonSrc = linksJsonSrc.replace("default:", "\"default\":")
                linksJsonSrc = linksJsonSrc.replace("'", "\"")
                val jsonMain = JSONArray(
                    linksJsonSrc
                )
                for (i in 0 until jsonMain.length()) {
                    val obj = jsonMain.getJSONObject(i)
                    val link = obj.getString("file")
                    // Only entries pointing at Get_lotusHT.php are used; each fetches another
                    // player page through StreamClient, reads its data-file master playlist and
                    // emits that entry's variants as one batch.
                    if (link.contains("Get_lotusHT.php")) {
                        val body =  StreamClient.instance.getApi().fetchPage(link, url).execute().body()!!.string()
                        val file = Jsoup.parse(body).selectFirst("div.videoplayerDetail").attr("data-file")
                        val bodyMaster =  StreamClient.instance.getApi().fetchPlaylist(file).execute().body()!!.string()
                        val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)").matcher(bodyMaster)
                        val mList = mutableListOf<LinkPlay>()
                        while (matcher.find()) {
                            val linkM3U8 = matcher.group(2)
                            val quality =  matcher.group(1).toInt()
                            val label = "[${getSource().getAnimeSourceCode()}][Hls]"
                            val linkPlay = LinkPlay(linkM3U8, label, quality)
                            mList.add(linkPlay)
                        }
                        emitter.onNext(mList)
                    }
                }
            }

        }catch (e : Exception) {
            logError(e)
        }
    }
    /**
     * Turns each variant of an HLS master playlist into a LinkPlay whose quality is the RESOLUTION
     * height, so RESOLUTION=1280x720 followed by a URL line gives quality 720. Only variant tags
     * whose RESOLUTION value ends the line match. On error the links collected so far are
     * returned.
     */
    fun parseHlsPlaylist(linkM3U8 : String) : List<LinkPlay> {
        val mList = mutableListOf<LinkPlay>()
        try {
            val bodyMaster =  StreamClient.instance.getApi().fetchPlaylist(linkM3U8).execute().body()!!.string()
            val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)").matcher(bodyMaster)
            while (matcher.find()) {
                val streamUrl = matcher.group(2)
                val quality =  matcher.group(1).toInt()
                val label = "[${getSource().getAnimeSourceCode()}][Hls]"
                val linkPlay = LinkPlay(streamUrl, label, quality)
                // Stream URLs containing lotuscdn get a fixed referer and origin for that host.
                if (streamUrl.contains("lotuscdn")) {
                    linkPlay.referer = "https://lotus.vn"
                    linkPlay.origin = "https://lotus.vn"
                }
                mList.add(linkPlay)
            }
        }catch (e : Exception) {
            logError(e)
        }
        return mList
    }
    fun emitHlsLinks(linkM3U8 : String, emitter: ObservableEmitter<List<LinkPlay>>) {
         // The list is emitted even when empty, e.g. after a failed playlist fetch.
         parseHlsPlaylist(linkM3U8).run {
            emitter.onNext(this)
        }
    }

    // Unpacks a player script packed into four quoted string arguments
    fun decodeScript(str : String) : String {
        // Only h, u and t feed the decoder: the first five characters of each form the key k, and
        // the remaining characters form the encoded digits r.
        val index = str.findFirst("'[^\\)']+','[^\\)']+','[^\\)']+','[^\\)']+'")
        val indexParts = index.split(",")
        val h = indexParts[0].replace("'", "")
        val u = indexParts[1].replace("'", "")
        val t = indexParts[2].replace("'", "")
        val e = indexParts[3].replace("'", "")
        var r  = arrayOf<Char>()
        var k = arrayOf<Char>()
        var n = 0
        var uIndex = 0
        var tIndex = 0
        // Each pass takes one character from h, u and t in that order, so k becomes
        // h0,u0,t0,h1,u1,t1 and so on; the loop stops once every character of the three strings
        // has been placed.
        do {
            if (n < 5) {
                k = k + h[n]
            }else if (n < h.length) {
                r = r + h[n]
            }
            n++

            if (uIndex < 5) {
                k = k + u[uIndex]
            }else if (uIndex < u.length) {
                r = r + u[uIndex]
            }
            uIndex++
            if (tIndex < 5) {
                k = k + t[tIndex]
            }else if (tIndex < t.length) {
                r = r + t[tIndex]
            }
            tIndex++
            if (h.length + u.length + t.length + e.length
                == r.size + k.size + e.length) {
                break
            }
        }while (true)
        val digits = r.joinToString("")
        val y = k.joinToString("")
        var v = arrayOf<Char>()
        var p = 0
        // r is read two characters at a time as a base-36 number, and the current key character
        // subtracts 1 when its code is odd or adds 1 when even, cycling through k; "2x"
        // (2*36+33=105) with key 'b' (code 98, even) gives 106, 'j'.
        for (w in r.indices step 2) {
            val shift = if (y[p].code % 2 == 1) {
                1
            }else {
                -1
            }
            var code  =   digits.substring(w, w+2).toInt(36) - shift
            v = v + code.toChar()
            p++
           if (p >= k.size) {
               p = 0
           }
        }
        return v.joinToString("")
    }
}
