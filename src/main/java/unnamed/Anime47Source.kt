/*
 * Loads ANIME47 content over one shared OkHttp client: search results go through
 * parseLatestMovies, the detail page through parseAnime47Detail, and the watch page through
 * parseEpisodes. loadEpisodes needs anime.url to name the watch page, so while url still equals id
 * it runs resolveAnime first. Every fetch sends a Referer and throws on a non-success status. Each
 * public method catches the failure, logs it, and returns what it has: an empty list, the
 * unchanged anime, or the links found so far.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

/** ANIME47: pages read by Anime47Parser.kt; the player page gives direct or embedded links. */
class Anime47Source : AnimeLoader() {
    private val baseUrl get() = getSource().url

    override fun getSource(): AnimeSource = AnimeSource.ANIME47

    override fun searchAnimes(keyword: String): List<Anime> {
        return try {
            parseLatestMovies(fetch("$baseUrl/tim-kiem/?keyword=" + URLEncoder.encode(keyword, "UTF-8"), baseUrl))
        } catch (e: Exception) {
            Logger.logError(e)
            emptyList()
        }
    }

    // The detail page names the watch page (anime.url), whose player lists the episodes.
    override fun resolveAnime(anime: Anime): Anime {
        return try {
            parseAnime47Detail(fetch(absolute(anime.id), baseUrl), anime)
        } catch (e: Exception) {
            Logger.logError(e)
            anime
        }
    }

    override fun loadEpisodes(anime: Anime): List<Episode> {
        return try {
            // An unresolved anime has url equal to id, and resolveAnime fills url from the detail
            // page. If resolving fails, the anime comes back unchanged, and the id page is fetched
            // as the watch page.
            val watchUrl = if (anime.url == anime.id) resolveAnime(anime).url else anime.url
            // Episode hrefs may be relative, so each url is made absolute in place.
            parseEpisodes(fetch(absolute(watchUrl), absolute(anime.id))).onEach { it.url = absolute(it.url) }
        } catch (e: Exception) {
            Logger.logError(e)
            emptyList()
        }
    }

    /**
     * Emits one list: the player's direct sources ("file": "...mp4|m3u8") and its iframes, which
     * are passed on as embeds for the video-host resolvers.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            // Falls back to the id when the episode has no url.
            val pageUrl = absolute(episode.url.ifEmpty { episode.id })
            val html = fetch(pageUrl, absolute(anime.id))
            val code = getSource().animeSourceCode
            // Group 1 is the quoted file value ending in .mp4 or .m3u8, plus any query string.
            // Group 2 decides isHls. E.g. file: "a\/b.m3u8?t=1" gives a/b.m3u8?t=1 with isHls
            // true.
            Regex("file\"?\\s*:\\s*\"([^\"]+\\.(mp4|m3u8)[^\"]*)\"").findAll(html).forEach {
                val file = it.groupValues[1].replace("\\/", "/")
                links.add(LinkPlay(file, "[$code][DR]", isHls = it.groupValues[2] == "m3u8", referer = pageUrl))
            }
            Jsoup.parse(html).select("iframe[src]").forEach {
                // The document is parsed with no base URI, so absUrl gives "" for a relative src,
                // and the raw attribute is used instead.
                val src = it.absUrl("src").ifEmpty { it.attr("src") }
                links.add(LinkPlay(src, "[$code][${RegexUtils.hostName(src)}]", isEmbed = true, referer = pageUrl))
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // Emits even after a failure, so subscribers get a possibly empty list. No onComplete is
        // sent here.
        emitter.onNext(links)
    }

    override fun fetchCategories(): Observable<List<CategoryHolder>> {
        return Observable.create { emitter ->
            val categories = mutableListOf<CategoryHolder>()
            try {
                val doc = Jsoup.parse(fetch(baseUrl, baseUrl))
                for (a in doc.select("a[href~=the-loai]")) {
                    val category = Category(absolute(a.attr("href")), a.text(), CategoryColors.nextColor(), getSource())
                    // The same genre link can appear several times on the page; only the first
                    // with a given id is kept.
                    if (categories.none { it.category.id == category.id }) categories.add(CategoryHolder(category))
                }
            } catch (e: Exception) {
                Logger.logError(e)
            }
            emitter.onNext(categories)
            emitter.onComplete()
        }
    }

    /**
     * E.g. "./phim/x" and "/phim/x" both become baseUrl + "/phim/x", while anything starting with
     * "http" is kept as is.
     */
    private fun absolute(url: String): String =
        if (url.startsWith("http")) url else baseUrl + "/" + url.removePrefix("./").removePrefix("/")

    private fun fetch(url: String, referer: String): String {
        val request = Request.Builder().url(url).header("Referer", referer).build()
        // use closes the response whether the body is read or the status check throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} $url")
            return response.body!!.string()
        }
    }

    companion object {
        /**
         * Built once, on first use, and shared by all Anime47Source instances; both interceptors
         * get the site's base URL.
         */
        private val client: OkHttpClient by lazy {
            val base = AnimeSource.ANIME47.url
            HttpClients.builder()
                .addInterceptor(BaseUrlInterceptor(base, false))
                .addInterceptor(UserAgentInterceptor(base))
                .build()
        }
    }
}
