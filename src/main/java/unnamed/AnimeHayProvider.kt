/*
 * Turns pages of one anime site into app data: episode pages into lists of playable links, and
 * listing, search, category and detail pages into Anime and category objects. emitEpisodeLinks
 * fetches the episode page and passes it through the helpers for social embeds, each iframe and
 * script sources. Each helper pushes its own LinkPlay list into the same emitter, so a caller
 * receives several lists, some empty, for one episode. Network calls are blocking execute calls on
 * the shared AnimeHayClient instance. Failures are caught and logged rather than passed to
 * onError, so an error yields fewer or empty results.
 */
package unnamed

import android.util.Base64
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.regex.Pattern
import org.json.JSONArray
import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

/**
 * AnimeHay provider implementation
 * Handles extraction of streaming links from AnimeHay site
 * Supports P2P, direct MP4, M3U8 streams
 */
class AnimeHayProvider : AnimeLoader() {

    override fun getSource(): AnimeSource = AnimeSource.ANIMEHAY

    override fun getTimeout(): Long = 0L

    /**
     * The episode id is used both as the page URL and as the referer. This method and its helpers
     * only call onNext and never complete the emitter, so completing it is left to the caller.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val html = AnimeHayClient.instance.fetchPage(episode.id, episode.id).execute().body()!!.string()

            // Parse Facebook embedded links
            parseFacebookLinks(html, emitter)

            // Parse TikTok embedded links
            parseTikLinks(html, emitter)

            // Parse iframe embedded links
            val iframePattern = Pattern.compile("<iframe[^<]+<\\/iframe>")
            // Matches an iframe tag with no other tag between its opening and its closing tag.
            val iframeMatcher = iframePattern.matcher(html)
            while (iframeMatcher.find()) {
                val iframeTag = iframeMatcher.group()
                var embedLink = RegexUtils.firstGroup(iframeTag, "src=\"([^\"]+)", 1, "")
                if (embedLink.startsWith("/")) {
                    embedLink = RegexUtils.baseUrlOf(episode.id) + embedLink
                }
                Logger.log("ANIMEHAY", embedLink)
                // The branches are tried in order: a /play/<id> path, a cca.php page, an ojist
                // page, a lotus link (only while AppConfig.isLotusEnabled), and a base64 link=
                // parameter. Anything else is emitted as the iframe page itself.
                if (embedLink.isNotEmpty()) {
                    // Example: a src ending in /play/abc123 yields abc123, which only selects the
                    // P2P branch; loadP2pLinks reads the id again from the redirected URL.
                    val p2pId = RegexUtils.firstGroup(embedLink, "\\/play\\/([^\\/]+)", 1, "")
                    if (p2pId.isNotEmpty()) {
                        loadP2pLinks(embedLink, episode.id, emitter)
                    } else if (embedLink.contains("cca.php")) {
                        val embedResponse = AnimeHayClient.instance.fetchPage(embedLink, episode.id).execute()
                        val embedDoc = Jsoup.parse(embedResponse.body()!!.string())
                        val playerDiv = embedDoc.selectFirst("div.videoplayerDetail")
                        if (playerDiv != null) {
                            // A data-file ending in m3u8 is expanded into its variant streams, one
                            // ending in mp4 is emitted as a single direct link, and any other
                            // value emits nothing.
                            val dataFile = playerDiv.attr("data-file")
                            if (dataFile.isNotEmpty()) {
                                if (dataFile.endsWith("m3u8")) {
                                    parseM3u8Links(dataFile, embedLink, emitter)
                                } else if (dataFile.endsWith("mp4")) {
                                    emitter.onNext(listOf(LinkPlay(
                                        dataFile,
                                        "[${getSource().animeSourceCode}][DR]",
                                        userAgent = UserAgentProvider.userAgent(false)
                                    )))
                                }
                            }
                        }
                    } else if (embedLink.contains("ojist")) {
                        val ojistResponse = AnimeHayClient.instance.fetchPage(embedLink, episode.id).execute()
                        // The URL reached after redirects serves as the referer and supplies the
                        // scheme and host for a relative file path.
                        val finalUrl = ojistResponse.raw().request.url.toUrl().toString()
                        val fileUrl = RegexUtils.matchGroup(ojistResponse.body()!!.string(), "file\"[^\"]+\"([^\"]+)", 1, null)
                        // Example: a file value of /v/a.mp4 gets the scheme and host of the final
                        // URL prepended, while a value starting with http is kept as it is.
                        val fullFileUrl = (if (fileUrl.startsWith("http")) "" else RegexUtils.firstMatch(finalUrl, "https?:\\/\\/[^\\/]+", null)) + fileUrl
                        emitter.onNext(listOf(LinkPlay(
                            fullFileUrl,
                            "[${getSource().animeSourceCode}][DR]",
                            referer = finalUrl
                        )))
                    } else if (Regex("lotus").containsMatchIn(embedLink) && AppConfig.isLotusEnabled) {
                        // A lotus link ending in .mp4 emits nothing here. Any other link that is
                        // not m3u8 is fetched as a page that holds a playlist.
                        if (embedLink.endsWith("m3u8")) {
                            parseM3u8Links(embedLink, episode.id, emitter)
                        } else if (!embedLink.endsWith(".mp4")) {
                            loadEmbedPlaylist(embedLink, episode.id, emitter)
                        }
                    } else if (RegexUtils.matchGroup(embedLink, "link=(.+)", 1, null).isNotEmpty()) {
                        val link = RegexUtils.matchGroup(embedLink, "link=(.+)", 1, null)
                        Logger.log("ANIMEHAY EMBED", embedLink)
                        // Base64.decode throws on malformed input. The outer catch then stops the
                        // remaining iframes and also skips parseDirectLinks.
                        val decoded = String(Base64.decode(link, Base64.DEFAULT), Charsets.UTF_8)
                        if (decoded.contains("lotus") && AppConfig.isLotusEnabled) {
                            if (decoded.endsWith("m3u8")) {
                                parseM3u8Links(decoded, episode.id, emitter)
                            } else {
                                emitter.onNext(listOf(LinkPlay(
                                    decoded,
                                    "[${getSource().animeSourceCode}][DR]",
                                    720
                                )))
                            }
                        } else {
                            emitter.onNext(listOf(LinkPlay(
                                decoded,
                                "[${getSource().animeSourceCode}][DR]",
                                720
                            )))
                        }
                    } else {
                        // The label carries the host of the embed URL, and isEmbed marks it as a
                        // page to open rather than a media file.
                        emitter.onNext(listOf(LinkPlay(
                            embedLink,
                            "[${getSource().animeSourceCode}][${RegexUtils.hostOf(embedLink)}]",
                            isEmbed = true,
                            referer = episode.id
                        )))
                    }
                }
            }

            // Parse direct JS source links
            parseDirectLinks(html, episode.id, emitter)
        } catch (e: Exception) {
            // Lists emitted before the exception stay delivered. Only the rest of the parsing is
            // skipped.
            Logger.logError(e)
        }
    }

    /**
     * Uses the episodes already stored on the anime, with no fetch.
     */
    override fun loadEpisodes(anime: Anime): List<Episode> = anime.episodes

    override fun fetchAnimeInfo(anime: Anime): Observable<List<Anime>> {
        return Observable.create { emitter ->
            val category = anime.category
            // The category id is fetched as a page URL. Every path emits exactly one list, empty
            // for a missing category or on error, and then completes.
            if (category != null) {
                try {
                    val response = AnimeHayClient.instance
                        .fetchPage(category.id, AnimeHayClient.baseUrl)
                        .execute()
                    val html = response.body()!!.string()
                    emitter.onNext(parseAnimeList(html))
                } catch (e: Exception) {
                    e.printStackTrace()
                    emitter.onNext(emptyList())
                }
            } else {
                emitter.onNext(arrayListOf())
            }
            emitter.onComplete()
        }
    }

    override fun searchAnimes(keyword: String): List<Anime> {
        return try {
            // Builds the search slug: "One Piece" becomes "one-piece".
            val html = AnimeHayClient.instance
                .search(keyword.lowercase().replace(" ", "-"))
                .extract()
            parseAnimeList(html)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun parseDirectLinks(html: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Only the first pattern that finds a match is used; later patterns are not tried even
            // if the chosen branch emits nothing.
            when {
                // Pattern 1: file: "url.mp4"
                RegexUtils.firstGroup(html, "file\\\": \\\"(.+\\.mp4)\"", 1, "").isNotEmpty() -> {
                    val links = mutableListOf<LinkPlay>()
                    val pattern = Pattern.compile("file\\\": \\\"(.+\\.mp4)\"")
                    val matcher = pattern.matcher(html)
                    while (matcher.find()) {
                        links.add(LinkPlay(
                            matcher.group(1),
                            "[${AnimeSource.ANIMEHAY.animeSourceCode}][DR]",
                            userAgent = UserAgentProvider.userAgent(false)
                        ))
                    }
                    emitter.onNext(links)
                }
                // Pattern 2: sources: [{file: "...", label: "..."}]
                RegexUtils.matchGroup(html, "source[^\\[\\]]+(\\[\\{[^\\[\\]]+\\])", 1, null).isNotEmpty() -> {
                    val pattern = Pattern.compile("source[^\\[\\]]+(\\[\\{[^\\[\\]]+\\])")
                    val matcher = pattern.matcher(html)
                    while (matcher.find()) {
                        val sourcesJson = matcher.group(1)
                        // Unescapes \" so that an array embedded inside an escaped string parses
                        // as JSON.
                        val fixedJson = sourcesJson.replace("\\\"", "\"")
                        val jsonArray = JSONArray(fixedJson)
                        val links = mutableListOf<LinkPlay>()
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            if (obj.has("file")) {
                                val file = obj.getString("file")
                                val quality = if (obj.has("label")) {
                                    // A label such as "1080p" gives 1080, a label without digits
                                    // followed by p gives 360, and a missing label gives 720.
                                    RegexUtils.firstGroup(obj.getString("label"), "(\\d+)p", 1, "360").toInt()
                                } else {
                                    720
                                }
                                links.add(LinkPlay(
                                    file,
                                    "[${getSource().animeSourceCode}][DR]",
                                    quality,
                                    referer = referer,
                                    range = "bytes=0-"
                                ))
                            }
                        }
                        // Each matched sources array is emitted as its own list.
                        emitter.onNext(links)
                    }
                }
                // Pattern 3: sources: [...] -> M3U8
                else -> {
                    // Only the first entry's file is used, and only when it is an m3u8 playlist.
                    // If nothing matches, the empty string makes JSONArray throw, and the catch
                    // below prints the error.
                    val sourcesJson = RegexUtils.firstGroup(html, "sources\\\": (\\[(\\n|[^\\]])+\\])", 1, "")
                    val jsonArray = JSONArray(sourcesJson)
                    val fileUrl = jsonArray.getJSONObject(0).getString("file")
                    if (fileUrl.endsWith("m3u8")) {
                        parseM3u8Links(fileUrl, referer, emitter)
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun loadP2pLinks(embedUrl: String, episodeId: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val embedResponse = AnimeHayClient.instance.fetchPage(embedUrl, episodeId).execute()
            val finalUrl = embedResponse.raw().request.url.toUrl().toString()
            // Only the URL after redirects is used, so the page itself is not read.
            embedResponse.body()?.close()
            if (finalUrl.isNotEmpty()) {
                // The scheme and host of the redirected URL are used both to build the playlist
                // URL and as the prefix of each stream line.
                val baseUrl = RegexUtils.firstMatch(finalUrl, "https?:\\/\\/[^\\/]+", null)
                val videoId = RegexUtils.firstMatch(finalUrl, "(?<=id\\=).+", null)
                // Example: a final URL ending in id=abc gives <scheme and
                // host>/hls/abc/abc.playlist.m3u8.
                val playlistUrl = "$baseUrl/hls/$videoId/$videoId.playlist.m3u8"
                val m3u8Response = AnimeHayClient.instance.fetchPage(playlistUrl, finalUrl).execute()
                // Requires BANDWIDTH directly followed by RESOLUTION; the height becomes the
                // quality (RESOLUTION=1280x720 gives 720), and the next line is the stream path.
                val pattern = Pattern.compile("#EXT-X-STREAM-INF:BANDWIDTH=\\d+,RESOLUTION=\\d+x(\\d+)\\n(.+)")
                val matcher = pattern.matcher(m3u8Response.body()!!.string())
                val links = mutableListOf<LinkPlay>()
                while (matcher.find()) {
                    val quality = matcher.group(1).toInt()
                    links.add(LinkPlay(
                        "$baseUrl${matcher.group(2)}",
                        "[${AnimeSource.ANIMEHAY.animeSourceCode}][P2P]",
                        quality,
                        referer = finalUrl
                    ))
                }
                emitter.onNext(links)
            }
        } catch (e: Exception) { Logger.logError(e) }
    }

    fun parseFacebookLinks(html: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        // Emits exactly one list, empty when no URL follows a source_fbo marker or when the lookup
        // fails.
        val links = mutableListOf<LinkPlay>()
        try {
            var fbUrl = RegexUtils.matchGroup(html, "source_fbo[^\"]+\"(http[^\"]+)", 1, null)
            if (fbUrl.isNotEmpty()) {
                links.add(LinkPlay(fbUrl, "[${getSource().animeSourceCode}][Fb]", 720))
            }
        } catch (e: Exception) { Logger.logError(e) }
        emitter.onNext(links)
    }

    fun loadEmbedPlaylist(targetUrl: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val html = AnimeHayClient.instance.fetchPageUrl(targetUrl).execute().body()!!.string()
            // Looks first for an m3u8 URL after the word link, then falls back to the data-file
            // attribute of the player div. If both are missing, an empty URL is passed on, and
            // parseM3u8Links then emits an empty list.
            var m3u8Url = RegexUtils.matchGroup(html, "link.+(http.+\\.m3u8)", 1, null)
            if (m3u8Url.isEmpty()) {
                val playerDiv = Jsoup.parse(html).selectFirst("div.videoplayerDetail")
                if (playerDiv != null) m3u8Url = playerDiv.attr("data-file")
            }
            parseM3u8Links(m3u8Url, targetUrl, emitter)
        } catch (e: Exception) { Logger.logError(e) }
    }

    fun parseM3u8Links(m3u8Url: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            // URLs containing lotus are always fetched with a fixed referer instead of the given
            // one.
            val response = if (m3u8Url.contains("lotus")) {
                AnimeHayClient.instance.fetchPage(m3u8Url, "https://lotus.vn").execute()
            } else {
                AnimeHayClient.instance.fetchPage(m3u8Url, referer).execute()
            }
            // Each variant line is kept as written and is not resolved against the playlist URL,
            // so only absolute stream URLs in the playlist lead to playable links.
            val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
            val matcher = pattern.matcher(response.body()!!.string())
            while (matcher.find()) {
                val quality = matcher.group(1).toInt()
                val streamUrl = matcher.group(2)
                val linkPlay = LinkPlay(
                    streamUrl,
                    "[${AnimeSource.ANIMEHAY.animeSourceCode}][ST]",
                    quality,
                    referer = referer,
                    userAgent = UserAgentProvider.userAgent(false)
                )
                // Streams on the lotuscdn host override both referer and origin with the same
                // fixed value.
                if (streamUrl.contains("lotuscdn")) {
                    linkPlay.referer = "https://lotus.vn"
                    linkPlay.origin = "https://lotus.vn"
                }
                links.add(linkPlay)
            }
        } catch (e: Exception) { Logger.logError(e) }
        // Emits one list even after a failure, holding the variants parsed before it.
        emitter.onNext(links)
    }

    fun parseTikLinks(html: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            // Takes the first single-quoted http URL that follows a tik marker, and emits one list
            // with it or an empty list.
            val tikUrl = RegexUtils.matchGroup(html, "tik[^']+'(http[^']+)", 1, null)
            if (tikUrl.isNotEmpty()) {
                links.add(LinkPlay(tikUrl, "[${getSource().animeSourceCode}][Tik]", 720))
            }
        } catch (e: Exception) { Logger.logError(e) }
        emitter.onNext(links)
    }

    override fun fetchDiscoverAnime(): Observable<Anime> {
        return Observable.create { emitter ->
            try {
                val response = AnimeHayClient.instance
                    .fetchPage(
                        "${AnimeHayClient.baseUrl}/phim-bo",
                        AnimeHayClient.baseUrl
                    )
                    .execute()
                val movies = parseAnimeList(response.body()!!.string())
                // Only the first card from the series listing is emitted. An empty listing or an
                // error completes with no item.
                if (movies.isNotEmpty()) emitter.onNext(movies[0])
            } catch (e: Exception) { Logger.logError(e) }
            emitter.onComplete()
        }
    }

    override fun fetchCategories(): Observable<List<CategoryHolder>> {
        return Observable.create { emitter ->
            val categories = mutableListOf<CategoryHolder>()
            try {
                val html = AnimeHayClient.instance
                    .fetchPageUrl(AnimeHayClient.baseUrl)
                    .extract()
                val doc = Jsoup.parse(html)
                // Keeps links under any dropdown menu whose href contains /the-loai/, and each one
                // becomes a category with a color from CategoryColors.pickColor.
                val links = doc.select("div.dropdown-menu").select("a[href~=/the-loai/]")
                for (link in links) {
                    val href = link.attr("href")
                    val title = link.text()
                    categories.add(CategoryHolder(Category(href, title, CategoryColors.pickColor(), getSource())))
                }
            } catch (e: Exception) { Logger.logError(e) }
            // Categories added before an error are still emitted.
            emitter.onNext(categories)
            emitter.onComplete()
        }
    }

    override fun resolveAnime(anime: Anime): Anime {
        return try {
            val html = AnimeHayClient.instance
                .fetchPage(anime.link, AnimeHayClient.baseUrl)
                .execute()
                .body()!!
                .string()
            // On any failure the input anime is returned unchanged.
            parseAnimeDetail(html, anime)
        } catch (e: Exception) {
            e.printStackTrace()
            anime
        }
    }
}
