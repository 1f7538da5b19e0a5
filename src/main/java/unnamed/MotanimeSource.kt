/*
 * Scrapes one anime site through MotanimeClient. searchAnimes turns the search-result HTML into
 * Anime items. resolveAnime then fills in watchUrl, filmId and description from the detail page.
 * loadEpisodes and emitEpisodeLinks read those fields, so resolveAnime must run first.
 * emitEpisodeLinks posts a player form and emits either parsed direct sources or one LinkPlay per
 * iframe embed. Failures are logged and produce empty lists or an anime that is left partly
 * filled.
 */
package unnamed

import io.reactivex.ObservableEmitter
import java.util.regex.Pattern
import org.json.JSONArray
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class MotanimeSource : AnimeLoader() {

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // filmId comes from resolveAnime. If that step found no match, it is an empty string
            // here.
            val body = "NextEpisode=1&EpisodeID=${episode.id}&filmID=${anime.filmId}&playTech=html5"
            val form = body.toFormBody()
            val html = MotanimeClient.instance.loadPlayer(form, episode.url).extract()
            // The greedy group runs from the first "[" after "sources" to the last "]" in the
            // page, across newlines. With no match, the page is treated as iframe embeds.
            if (html.firstMatch("sources[^\\[]+(\\[(.|\\n)+\\])").isNotEmpty()) {
                val sources = html.group("sources[^\\[]+(\\[(.|\\n)+\\])", 1)
                emitter.onNext(parseSources(sources))
            } else {
                parseIframes(html, episode.url, emitter)
            }
            // The page is logged only when no exception was thrown.
            Logger.debug("MOTANIME",html)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    override fun loadEpisodes(anime: Anime): MutableList<Episode> {
        val episodes = mutableListOf<Episode>()
        try {
            val html = MotanimeClient.instance.fetchPage(anime.watchUrl, anime.link).extract()
            val doc = html.parseHtml()

            val elements = doc.select("div.episodes").select("a")
            var url: String
            var id: String
            var title: String
            var name: String
            for (element in elements) {
                // The href is treated as relative and appended to baseUrl.
                url = MotanimeClient.baseUrl + element.attr("href")
                id = element.attr("id")
                title = element.text()
                // The name is the first number without leading zeros, so "Tập 05" gives "5".
                name = title.firstMatch("[1-9]\\d*")
                episodes.add(Episode(id, name, url))
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        return episodes
    }

    override fun searchAnimes(keyword: String): MutableList<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            // For example, "One Piece" becomes "one+piece".
            val html = MotanimeClient.instance.search(keyword.lowercase().replace(" ", "+")).extract()

            val animeRegion = html.parseHtml().select("div.anime-item")
            val elements = animeRegion.select("div.anime")
            var detailPath: String
            var title: String
            var thumbnail: String
            var year: String
            var info: String
            var isMovie: Boolean

            for (element in elements) {
                // A missing element throws here, and the outer catch ends the whole loop. Items
                // already collected are still returned.
                detailPath = element.selectFirst("a")!!.attr("href")
                title = element.selectFirst("span.name")!!.text()
                // This removes "TV" anywhere in the title, not only as a suffix.
                title = title.replace("TV", "").trim()

                thumbnail = ""
                info = element.selectFirst("span.badge-primary")!!.text()
                // year is the first run of four digits in the badge text.
                year = info.firstMatch("\\d{4}")


                info = element.selectFirst("span.episodes")!!.text()
                info = info.lowercase()
                // isMovie is true only when the lowercased text contains neither "tập" nor "bộ".
                isMovie = !info.contains("tập|bộ".toRegex())

                val anime = Anime(detailPath, title, thumbnail, isMovie, "", year = year, source = getSource())
                animes.add(anime)
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        return animes
    }


    /**
     * Converts the JavaScript-style sources array into LinkPlay entries sorted by quality. Any
     * parse failure gives an empty list, and emitEpisodeLinks still emits that list.
     */
    fun parseSources(data: String): MutableList<LinkPlay> {
        try {
            // Quotes the bare keys so the player config parses as JSON
            val source = data.replace("file:", "\"file\":")
                .replace("type:", "\"type\":")
                .replace("label:", "\"label\":")
                .replace("default:", "\"default\":")

            val jArray = JSONArray(source)

            val sources = mutableListOf<LinkPlay>()
            for (index in 0 until jArray.length()) {
                val item = jArray.getJSONObject(index)
                var link = item.getString("file")
                val label = item.getString("label")
                val quality = label.extractNumber()
                if (link.startsWith("//"))
                    link = "https:${link}"
                val name = "[${getSource().animeSourceCode}][DR]"
                val play = LinkPlay(link, name, quality)
                // Every link that does not contain "ztv" gets the open-ended range "bytes=0-".
                if (!link.contains("ztv"))
                    play.range = "bytes=0-"
                sources.add(play)
            }
            // The comparator puts the lowest quality first.
            sources.sortWith(ByPriorityComparator<LinkPlay>())
            return sources
        } catch (e: Exception) {
            Logger.error(e)
        }
        return mutableListOf()
    }

    /**
     * Emits one single-item list for each iframe whose src starts with http. A supported embed is
     * checked first, then fembed pages, then any other host, which is labelled with its host name.
     * An exception on one iframe skips only that iframe, and the loop goes on.
     */
    fun parseIframes(
        html: String,
        referer: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        // "src=." skips the one quote character, and the group stops at the next quote.
        val pattern = "<iframe[^<]+src=.(http[^'\\\"]+)[^<]+<\\/iframe>"
        val matcher = Pattern.compile(pattern).matcher(html)
        while (matcher.find()) {
            try {
                val embedUrl = matcher.group(1)!!
                Logger.debug("MOTANIME", embedUrl)
                if (EmbedLinkResolver.isSupportedEmbed(embedUrl)) {
                    val label = "[${getSource().animeSourceCode}][P2P]"
                    val p2p = LinkPlay(embedUrl, label, isEmbed = true)
                    emitter.onNext(listOf(p2p))
                } else if (embedUrl.contains("fembed")) {
                    // The fembed page is fetched synchronously, with the episode URL as referer.
                    // The src of its first inner iframe becomes the link.
                    val respond = MotanimeClient.instance.fetchPage(embedUrl, referer).execute()
                    val extra = respond.body()!!.string().parseHtml().selectFirst("iframe")!!.attr("src")
                    if (extra.isNotEmpty()) {
                        val label = "[${getSource().animeSourceCode}][FE]"
                        val embed = LinkPlay(extra, label, isEmbed = true)
                        emitter.onNext(listOf(embed))
                    }
                } else {
                    val hostName = embedUrl.hostName()
                    val label = "[${getSource().animeSourceCode}][${hostName}]"
                    val embed = LinkPlay(embedUrl, label, isEmbed = true)
                    emitter.onNext(listOf(embed))
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun getSource(): AnimeSource {
        return AnimeSource.MOTANIME
    }

    /**
     * Fields are set in order: watchUrl, filmId, description. If a later lookup fails, the fields
     * set before it keep their new values.
     */
    override fun resolveAnime(anime: Anime): Anime {
        try {
            val link = anime.link
            val response = MotanimeClient.instance.fetchPage(link, MotanimeClient.baseUrl).execute()
            val html = response.body()!!.string()

            val doc = html.parseHtml()
            anime.watchUrl = doc.selectFirst("a.btn-sm")!!.attr("href")

            // The greedy ".+" makes this take the last quoted run of digits on the same line after
            // "filmID". With no match, groupOr gives "".
            val pattern = "filmID.+'(\\d+)"
            anime.filmId = html.groupOr(pattern, 1, "")

            anime.description = doc.selectFirst("div#anime")!!.selectFirst("span.blockquote-footer")!!.text()

        } catch (e: Exception) {
            Logger.error(e)
        }

        return anime
    }
}
