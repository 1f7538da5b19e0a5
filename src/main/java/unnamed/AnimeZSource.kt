/*
 * Scrapes another anime site through AnimeZApi. resolveAnime does the detail work, reading year,
 * watch URL, movie flag and episodes from one page, and loadEpisodes only returns the episodes
 * stored there, so resolveAnime has to run first. emitEpisodeLinks follows two iframe hops to an
 * embed URL, then either expands a recognized player URL into HLS variants or emits the embed as
 * it is. Failures are logged and leave partial results.
 */
package unnamed

import io.reactivex.ObservableEmitter
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class AnimeZSource : AnimeLoader() {

    /**
     * Returns what resolveAnime stored; no request is made here.
     */
    override fun loadEpisodes(anime: Anime): List<Episode> {
        return anime.episodes
    }

    override fun resolveAnime(anime: Anime): Anime {
        try {
            var response = AnimeZApi.api().fetch(anime.id, AnimeZApi.cookie()).execute()
            val data: Document = response.body()!!.string().parseHtml()
            anime.year = data.parseYear()
            anime.watchUrl = data.selectFirst("a.btn-outline-success").attr("href")
            // isMovie is set before parseEpisodes, which reads it to choose the single-episode
            // form.
            anime.isMovie = data.isMovie()
            anime.episodes = data.parseEpisodes(anime)
        } catch (e: Exception) {
            Logger.e(e)
        }
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // The chain runs from the episode page to the iframe it embeds, fetched with the
            // episode URL as second argument, and then to that page's own iframe src.
            var response = AnimeZApi.api().fetch(episode.id, anime.url).execute()

            val iframe = response.body()!!.string().parseHtml()
                    .selectFirst("div.video-wrapper")
                    .selectFirst("iframe").attr("src")

            response = AnimeZApi.api().fetch(iframe, episode.id).execute()

            val embed = response.body()!!.string().parseHtml()
                    .selectFirst("iframe").attr("src")

            // Player URLs of the form <server>/public/dist/index.html?id=<id> become
            // <server>/hls/<id>/<id>.playlist.m3u8, so server S and id abc give
            // S/hls/abc/abc.playlist.m3u8.
            if(embed.matches("(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=(.+)".toRegex())) {
                val server = embed.group("(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=(.+)", 1, "")
                val id = embed.group("(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=(.+)", 2, "")
                if(server.isNotEmpty() && id.isNotEmpty()) {
                    val src =  "$server/hls/$id/$id.playlist.m3u8"
                    response = AnimeZApi.api().fetch(src, embed).execute()
                    // Any WxH that ends the STREAM-INF line counts, with no RESOLUTION key
                    // required. The height becomes the quality and the next line is appended to
                    // server, so "/v/720.m3u8" becomes S/v/720.m3u8, with the embed as referer.
                    val pattern: Pattern = "#EXT-X-STREAM-INF.+\\d+x(\\d+)\\n(.+)".toPattern()

                    val matcher: Matcher = pattern.matcher(response.body()!!.string())
                    val listLinkPlay: MutableList<LinkPlay> = arrayListOf()

                    while (matcher.find()) {
                        val quality = matcher.group(1).toInt()
                        val link = "$server${matcher.group(2)}"
                        val linkPlay = LinkPlay(
                                link = link,
                                label = "[${AnimeSource.ANIMEZ.animeSourceCode}][ST]",
                                quality = quality,
                                referer = embed)
                        listLinkPlay.add(linkPlay)
                    }
                    emitter.onNext(listLinkPlay)
                }
            } else {
                // Other embeds go out as embed links labeled [source code][domain()].
                val label = StringBuilder()
                label.append("[")
                label.append(AnimeSource.ANIMEZ.animeSourceCode)
                label.append("][")
                label.append(embed.domain())
                label.append("]")

                val linkPlay = LinkPlay(
                        link = embed,
                        label = label.toString(),
                        isEmbed = true)

                emitter.onNext(listOf(linkPlay))

            }
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    override fun getSource() = AnimeSource.ANIMEZ

    override fun searchAnimes(keyword: String): MutableList<Anime> {
        val listAnime: ArrayList<Anime> = arrayListOf()
        try {
            val response = AnimeZApi.api().search(keyword, AnimeZApi.cookie()).execute()
            val data: Elements = response.body()!!.string().parseHtml()
                    .select("div.block")
            for (element: Element in data) {
                val url: String = element.selectFirst("a").attr("href")
                // Strips everything from the first "(" to the last ")", so "Title (TV) (2019)"
                // becomes "Title".
                val title: String = element.selectFirst("div.caption").text().replace("\\(.+\\)".toRegex(), "").trim()
                listAnime.add(Anime(url, title, "", false, "", source = AnimeSource.ANIMEZ))
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        return listAnime
    }

    /**
     * The year comes from the first info block that has a calendar icon, and is empty when none
     * does.
     */
    fun Document.parseYear() : String {
        for (element: Element in select("div.anime-info")) {
            if(element.selectFirst("i.fa-calendar") != null) {
                return element.text().firstMatch("\\d{4}")
            }
        }
        return ""
    }

    /**
     * Reads the first n/m count in the info text: "12/24" is a series, "1/1" is a movie, and no
     * match means a series.
     */
    fun Document.isMovie() : Boolean {
        val text = select("div.anime-info").text()
        val page = text.firstMatch("\\d+\\/\\d+")
        return if(page.isNotEmpty()) (page.split("/")[1].toInt() == 1) else false
    }

    /**
     * Series episodes are the tooltip links inside the info blocks, with titles kept as shown.
     */
    fun Document.parseEpisodes(anime: Anime) : List<Episode> {
        return if (anime.isMovie) listOf(Episode(id = anime.url, title = ""))
        else {
            val listEpisode: ArrayList<Episode> = arrayListOf()
            val episodes: Elements = select("div.anime-info").select("a[data-toggle=tooltip]")
            for (element: Element in episodes) {
                val url: String = element.attr("href")
                val title: String = element.text()
                listEpisode.add(Episode(id = url, title = title))
            }
            listEpisode
        }
    }
}
