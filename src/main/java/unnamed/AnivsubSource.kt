/*
 * Search results carry only the title's address, so resolveAnime must run before loadEpisodes and
 * emitEpisodeLinks. It reads the post id from the page's halim_cfg object and builds the episode
 * list, which loadEpisodes returns as is. Links come from posting the episode slug, its server and
 * that post id to the player ajax.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.json.JSONArray
import org.json.JSONObject
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

/**
 * The ANIVSUB site over AnimeVsubClient: search through its ajax search, the episodes (one per
 * server) from the title's page, and an episode's links from the player ajax, either a sources
 * list of files or an embedded player. Failures are logged and give what was read so far.
 */
class AnivsubSource : AnimeLoader() {
    override fun getSource() = AnimeSource.ANIVSUB

    override fun searchAnimes(keyword: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            // Lowercases the keyword and joins words with "+", e.g. "One Piece" is sent as
            // "one+piece".
            val form = "action=halim_ajax_live_search&search=${keyword.lowercase().replace(" ", "+")}".toFormBody()
            for (item in AnimeVsubClient.getApi().searchPost(form).bodyString().parseHtml().select("li.exact_result")) {
                // Results without a link are skipped.
                val url = item.selectFirst("a")?.attr("href") ?: continue
                animes.add(Anime(url, item.select("span.enName").text(), item.select("img").attr("src"), false, source = getSource()))
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animes
    }

    override fun resolveAnime(anime: Anime): Anime {
        try {
            val html = AnimeVsubClient.getApi().fetchPage(anime.url).bodyString()
            // Takes the text from the first brace after halim_cfg to the last brace on that line;
            // with no match, the "{}" default gives an empty post id.
            anime.postId = JSONObject(html.findGroup("halim_cfg[^\\{]+(\\{.+\\})", 1, "{}")).optString("post_id")
            val doc = html.parseHtml()
            anime.year = doc.select("span.released").text().findFirst("\\d{4}")
            // One episode per span across all servers, so a title on two servers lists each number
            // twice; data-server goes into data for the player call.
            anime.episodes = doc.select("li.halim-episode").select("span").map {
                Episode(it.attr("data-episode-slug"), it.text().findFirst("[1-9]\\d*"), it.attr("data-href"), data = it.attr("data-server"))
            }
            // A lone episode without a number is the whole film.
            anime.isMovie = anime.episodes.size == 1 && anime.episodes[0].title.isEmpty()
        } catch (e: Exception) {
            Logger.error(e)
        }
        return anime
    }

    /**
     * Makes no request; it returns what resolveAnime stored.
     */
    override fun loadEpisodes(anime: Anime) = anime.episodes

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val form = "action=halim_ajax_player&episode=${episode.id}&server=${episode.data}&postid=${anime.postId}".toFormBody()
            val player = AnimeVsubClient.getApi().postAjaxRequest(form, episode.url).bodyString()
            // Captures the first bracketed list after "sources", up to its first "]".
            val sources = player.findGroup("sources[^\\[]*(\\[[^\\]]+\\])", 1)
            if (sources.isNotEmpty()) {
                val files = JSONArray(sources)
                emitter.onNext((0 until files.length()).map {
                    val file = files.getJSONObject(it)
                    LinkPlay(file.getString("file"), "[${getSource().animeSourceCode}][DR]",
                        RegexUtils.qualityOf(file.optString("label")), referer = episode.url)
                })
            } else {
                // Tried only when no sources list is found; without an iframe, nothing is emitted.
                val iframe = player.findGroup("<iframe[^>]+src=[\"']([^\"']+)", 1)
                if (iframe.isNotEmpty()) {
                    emitter.onNext(listOf(LinkPlay(iframe, "[${getSource().animeSourceCode}][${iframe.hostName()}]",
                        isEmbed = true, referer = episode.url)))
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }
}
