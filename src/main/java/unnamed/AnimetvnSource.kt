/*
 * Reads ANIMETVN through a chain of pages: a title's detail page yields its watch page, the watch
 * page yields the episode list, and each episode page yields a fresh csrf token for the links
 * ajax. Search likewise fetches the home page first to get its token. Every step catches its own
 * errors, logs them and falls back to an empty result or the unchanged anime.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import okhttp3.FormBody
import org.json.JSONObject
import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

/**
 * ANIMETVN through AnimeTvnService: pages read by AnimeTvnParser.kt; search and an episode's links
 * are ajax calls that need the page's csrf token.
 */
class AnimetvnSource : AnimeLoader() {
    private val api get() = AnimeTvnService.getApi()
    private val baseUrl get() = AnimeTvnService.baseUrl

    override fun getSource(): AnimeSource = AnimeSource.ANIMETVN

    override fun searchAnimes(keyword: String): List<Anime> {
        return try {
            // The token is read from the home page just before the search; a page without the meta
            // tag sends an empty token.
            val token = csrfToken(api.fetchPage(baseUrl, baseUrl).bodyString())
            val body = FormBody.Builder().add("key", keyword).build()
            parseFilmList(api.search(body, token).bodyString())
        } catch (e: Exception) {
            Logger.logError(e)
            emptyList()
        }
    }

    // Fills categories, rating, description, year and the watch page (anime.url).
    override fun resolveAnime(anime: Anime): Anime {
        return try {
            parseDetailPage(api.fetchPage(anime.id, baseUrl).bodyString(), anime)
        } catch (e: Exception) {
            Logger.logError(e)
            anime
        }
    }

    override fun loadEpisodes(anime: Anime): List<Episode> {
        return try {
            // A url equal to the id is taken to mean no watch page is known yet, so the detail
            // page is read first; the title's address is sent as referer.
            val watchUrl = if (anime.url == anime.id) resolveAnime(anime).url else anime.url
            parseEpisodeList(api.fetchPage(watchUrl, anime.id).bodyString())
        } catch (e: Exception) {
            Logger.logError(e)
            emptyList()
        }
    }

    /**
     * The episode id is the number before ".html" in the episode's address. getExtraLinks answers
     * {"links": [{"id", "link", "name"}]}; a link that is no address yet is turned into one by
     * getExtraLink ({"link": ...}). Streams become direct links, anything else an embed.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val pageUrl = episode.id
            val token = csrfToken(api.fetchPage(pageUrl, anime.url).bodyString())
            // E.g. ".../tap-12-45678.html" gives "45678"; with no match an empty id is still sent.
            val epid = Regex("(\\d+)\\.html").find(pageUrl)?.groupValues?.get(1) ?: ""
            val items = JSONObject(api.getExtraLinks(epid, token, pageUrl).bodyString()).getJSONArray("links")
            val code = getSource().animeSourceCode
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                var link = item.optString("link")
                // If this second request fails, the exception ends the loop, and the links
                // gathered before it are still emitted.
                if (!link.startsWith("http")) {
                    link = JSONObject(api.getExtraLink(item.optString("id"), link, token, pageUrl).bodyString()).optString("link")
                }
                if (link.isEmpty()) continue
                // E.g. ".../index.m3u8" becomes a direct HLS link and ".../a.mp4" a direct non-HLS
                // one.
                val isStream = link.contains(".m3u8") || link.contains(".mp4")
                links.add(if (isStream) LinkPlay(link, "[$code][DR]", isHls = link.contains(".m3u8"), referer = pageUrl)
                    else LinkPlay(link, "[$code][${RegexUtils.hostName(link)}]", isEmbed = true, referer = pageUrl))
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // This also runs after a failure, so exactly one list, possibly empty, is emitted;
        // onComplete is not called here.
        emitter.onNext(links)
    }

    override fun fetchCategories(): Observable<List<CategoryHolder>> {
        // Emits exactly one list, empty on failure, and then completes.
        return Observable.create { emitter ->
            try {
                emitter.onNext(parseGenreList(api.fetchPage(baseUrl, baseUrl).bodyString()))
            } catch (e: Exception) {
                Logger.logError(e)
                emitter.onNext(emptyList())
            }
            emitter.onComplete()
        }
    }

    private fun csrfToken(html: String): String =
        Jsoup.parse(html).selectFirst("meta[name=csrf-token]")?.attr("content") ?: ""
}
