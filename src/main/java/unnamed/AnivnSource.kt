/*
 * Scrapes the Anivn site as an AnimeLoader. searchAnimes posts a live-search form and parses the
 * result items. resolveAnime reads the post id, year and episode list from the anime page.
 * emitEpisodeLinks turns one episode into playable links pushed to the Rx emitter. resolveAnime
 * must run first, because the link request needs anime.postId and each episode's server data.
 * Exceptions are logged and swallowed, so callers get partial, empty or no results instead of
 * errors.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class AnivnSource : AnimeLoader() {
    fun source() = AnimeSource.ANIVN
    override fun getSource() = source()

    override fun searchAnimes(keyword: String): List<Anime> {
        // Returned even after a failure, so items parsed before an exception are kept.
        val animes = mutableListOf<Anime>()
        try {
            // Form-encoded: spaces become '+', e.g. "One Piece" gives "one+piece", and "&" gives "%26".
            val keywordSlug = java.net.URLEncoder.encode(keyword.lowercase(), "UTF-8")
            val formData = RegexUtils.formBody("action=halim_ajax_live_search&search=$keywordSlug")
            val links = Jsoup.parse(
                BodyExtractor.extract(
                    AnivnProvider
                        .api.search(formData)
                )
            ).select("li.exact_result")

            // Each li.exact_result is one hit. If an expected child is missing, selectFirst
            // returns null and the call throws, and the catch below then ends the loop.
            for (link in links) {
                val url = link.selectFirst("a").attr("href")
                val title = link.selectFirst("span.enName").text()
                val currentEpisode = link.selectFirst("span.label").text()

                animes.add(
                    Anime(
                        url, title, "", false, "",
                        currentEpisodeStatus = currentEpisode,
                        animeSource = source()
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animes
    }

    /**
     * Mutates and returns the same Anime. If parsing fails partway, the fields already set stay
     * set.
     */
    override fun resolveAnime(anime: Anime): Anime {
        try {
            val doc = Jsoup.parse(
                BodyExtractor.extract(
                    AnivnProvider
                        .api.fetchPage(anime.url)
                )
            )
            val input = doc.toString()

            // The pattern skips text after halim_cfg up to the first '{' and greedily captures a
            // brace-delimited block, which JSONObject then parses.
            val halimCfg = RegexUtils.group(input, "halim_cfg[^\\{]+(\\{.+\\})", 1)
            val json = JSONObject(halimCfg)

            anime.postId = json.getString("post_id")
            // True when the page has no p.lastEp element.
            anime.hasNoLastEpisode = doc.selectFirst("p.lastEp") == null

            val releasedSpan = doc.select("span.released").text()
            // Takes the first four-digit run, so "Released 2021" gives "2021".
            anime.year = RegexUtils.find(releasedSpan, "\\d{4}")

            val listEpisodes = mutableListOf<Episode>()
            // Each span under an li.halim-episode item is one episode on one server. data-server
            // goes into Episode.data, which emitEpisodeLinks later requires to be non-null.
            for (e in doc.select("li.halim-episode").select("span")) {
                val dataHref = e.attr("data-href")
                val server = e.attr("data-server")
                val episodeSlug = e.attr("data-episode-slug")
                val episodeText = e.text()
                // Skipping leading zeros turns "Episode 05" into "5".
                val episodeNumber = RegexUtils.find(episodeText, "[1-9]\\d*")

                listEpisodes.add(Episode(
                    episodeSlug, episodeNumber,
                    dataHref, data = server
                ))
            }
            anime.episodes = listEpisodes
        } catch (e:Exception) {
            Logger.error(e)
        }
        return anime
    }

    /**
     * No request is made here: the list is the one resolveAnime filled, or whatever the Anime
     * already held.
     */
    override fun loadEpisodes(anime: Anime) = anime.episodes

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val api = AnivnProvider.api
            // The episode page is fetched with the anime URL as referer to read the body's
            // data-nonce, which the sources request needs.
            val nonce = Jsoup.parse(
                BodyExtractor.extract(
                    api.fetchPage(episode.url, anime.url)
                )
            )
                .selectFirst("body")
                .attr("data-nonce")
            // episode.data!! throws when the episode has no server. The exception is caught below,
            // and nothing is emitted in that case.
            val body = BodyExtractor.extract(
                api.fetchSources(
                    episode.id, episode.data!!, anime.postId,
                    nonce, episode.url
                )
            )
            // data.sources is text, not a JSON array, so the branches below search it with
            // regexes.
            val jsonText = JSONObject(body).getJSONObject("data")
                .getString("sources")
            Logger.debug("ANIVN", jsonText)
            // The first matching branch wins: an inline JSON sources array, then an iframe. If
            // neither matches, nothing is emitted.
            when {
                RegexUtils.group(jsonText, "sources[^\\[]+(\\[.+\\])", 1).isNotEmpty() -> {
                    parseJsonSources(RegexUtils.group(jsonText, "sources[^\\[]+(\\[.+\\])", 1),emitter)
                }
                RegexUtils.find(jsonText, "<iframe.+src=\"([^\"]+)").isNotEmpty() -> {
                    val iframeUrl = RegexUtils.group(jsonText, "<iframe.+src=\"([^\"]+)", 1)
                    // An iframe on an anivn domain is scraped further. Any other host is passed on
                    // as an embed link labelled with the source code and host name.
                    if (RegexUtils.domain(iframeUrl).contains("anivn")) {
                        parsePlayerPage(iframeUrl,emitter)
                    } else {
                        val sourceText = "[${source().animeSourceCode}][${RegexUtils.hostName(iframeUrl)}]"
                        emitter.onNext(listOf(LinkPlay(iframeUrl, sourceText, isEmbed = true)))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Every entry gets the DR label and quality 720. An entry without "file" throws, and
     * emitEpisodeLinks catches it before anything is emitted.
     */
    fun parseJsonSources(jsonText: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val listLinks = mutableListOf<LinkPlay>()
        val sources = JSONArray(jsonText)
        for (i in 0 until sources.length()) {
            val file = sources.getJSONObject(i).getString("file")
            val sourceText = "[${source().animeSourceCode}][DR]"
            listLinks.add(LinkPlay(file, sourceText, 720))
        }
        emitter.onNext(listLinks)
    }

    /**
     * Always emits exactly once, because onNext sits after the try/catch. A failed fetch or parse
     * therefore emits an empty list.
     */
    fun parsePlayerPage(playerUrl: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val listLinks = mutableListOf<LinkPlay>()
        try {
            val response = AnivnProvider
                .api.fetchPage(playerUrl)
                .execute()
            // The URL of the final request after any redirects. It is used as origin and to
            // resolve relative file paths.
            val requestUrl = response.raw().request.url.toUrl().toString()
            // Throws when the response has no body; the catch below logs it.
            val body = response.body()!!.string()
            // A packed eval script is tried first. Otherwise, a plain sources array in the page
            // body is used.
            val packedData = RegexUtils.find(body, "eval\\(function\\(p,a,c,k,e,d\\).+")
            when {
                packedData.isNotEmpty() -> {
                    val unpackJson = PackedScriptUnpacker(packedData).unpack()
                    // The sources array is cut from the unpacked script, and single quotes are
                    // swapped for double quotes before JSONArray parses it.
                    val sourcesJson = RegexUtils
                        .group(unpackJson, "sources:(\\[[^\\]]+\\])", 1)
                        .replace("'", "\"")

                    val sources = JSONArray(sourcesJson)
                    for (i in 0 until sources.length()) {
                        val data = sources.getJSONObject(i)
                        var file = data.getString("file")
                        val quality = RegexUtils.qualityOf(data.getString("label"))
                        // Relative paths are resolved against the final request's domain
                        if (file.startsWith("/")) {
                            file = RegexUtils.domain(requestUrl) + file
                        }
                        // Entries with an empty file value are dropped.
                        if (file.isNotEmpty()) {
                            val sourceText = "[${source().animeSourceCode}][DR]"
                            listLinks.add(LinkPlay(file, sourceText, quality, origin = requestUrl, range = "bytes=0-"))
                        }
                    }
                }
                RegexUtils.group(body, "sources[^\\[]+(\\[.+\\])", 1).isNotEmpty() -> {
                    val sourcesJson = RegexUtils.group(body, "sources[^\\[]+(\\[.+\\])", 1)
                    val sources = JSONArray(sourcesJson)

                    for (i in 0 until sources.length()) {
                        val data = sources.getJSONObject(i)
                        // Only hls entries are kept.
                        if (data.getString("type") == "hls") {
                            val file = data.getString("file")
                            val prefix = RegexUtils.group(file, "(https?:\\/\\/[^\\/]+)\\/public\\/(dist\\/)?index\\.html\\?id=(.+)", 1)
                            val token = RegexUtils.group(file, "(https?:\\/\\/[^\\/]+)\\/public\\/(dist\\/)?index\\.html\\?id=(.+)", 3)
                            if (prefix.isNotEmpty() && token.isNotEmpty()) {
                                val newFile = "$prefix/player/$token/playlist.m3u8"
                                var sourceText = "[${source().animeSourceCode}][P2P]"
                                // The original player URL is kept as origin.
                                listLinks.add(LinkPlay(newFile, sourceText, origin = file))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        emitter.onNext(listLinks)
    }
}
