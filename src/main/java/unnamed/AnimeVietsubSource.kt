/*
 * Scrapes one anime source over HTTP. searchAnimes parses search result blocks into Anime entries.
 * resolveAnime fills the title, year, movie flag, watchUrl and filmId from the detail page;
 * loadEpisodes then reads episodes from watchUrl, and emitEpisodeLinks uses filmId.
 * emitEpisodeLinks pushes playable links for an episode to an Rx emitter. Each method catches any
 * Exception, logs it, and returns or emits whatever it had gathered up to that point.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.json.JSONObject
import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class AnimeVietsubSource : AnimeLoader() {

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val postData =
                "episodeId=${episode.id}&backup=1".toFormBody()
            val res = AnimeVietsubClient.client()
                .getEpisodeLinks(postData, episode.url)
                .execute().body()!!.string()
            // The reply is JSON whose "html" field holds anchors. Each anchor's data-href,
            // data-play and data-id give the hash, the play technology and the server id.
            val html = JSONObject(res).getString("html")
            val doc = Jsoup.parse(html)
            val links = doc.select("a")
            // Each anchor makes its own request and its own onNext call, so one episode can emit
            // several lists. parseLinkPlays logs its own failures, so the loop carries on after a
            // bad server.
            links.forEach { l ->
                val hash = l.attr("data-href")
                val playTech = l.attr("data-play")
                val svId = l.attr("data-id")
                parseLinkPlays(hash, playTech, svId, anime.filmId, episode.url, emitter)
            }

        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    override fun loadEpisodes(anime: Anime): List<Episode> {
        val episodes = ArrayList<Episode>()
        try {
            // anime.watchUrl comes from resolveAnime, and anime.url is passed along as the second
            // argument.
            val res = AnimeVietsubClient.client().getEpisodeList(anime.watchUrl, anime.url)
                .execute().body()!!.string()
            val doc = Jsoup.parse(res)
            // Episodes are the anchors inside li items of ul.list-episode. Each anchor's data-id,
            // href, data-hash and text become the episode fields.
            val eps = doc.select("ul.list-episode")
                .select("li")
                .select("a")
            for (epEl in eps) {
                val eId = epEl.attr("data-id")
                val eUrl = epEl.attr("href")
                val eHash = epEl.attr("data-hash")
                val eTitle = epEl.text()
                // The regex [1-9]\d* skips leading zeros, so in a title such as "Tập 05" its first
                // match is "5".
                val eSlug = eTitle.findFirst("[1-9]\\d*")
                episodes.add(Episode(eId, eSlug, eUrl, ArrayList(), eHash, null))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return episodes
    }

    override fun searchAnimes(keyword: String): List<Anime> {
        val animes = ArrayList<Anime>()
        try {
            // Lowercases the keyword and replaces spaces with '+', so "One Piece" becomes
            // "one+piece".
            val query = keyword.lowercase().replace(" ", "+")
            val postData = "ajaxSearch=1&keysearch=$query".toFormBody()
            val res = AnimeVietsubClient.client().searchAnime(postData)
                .execute().body()!!.string()
            Jsoup.parse(res)
                .select("div.ss-info")
                .forEach { r ->
                    val aUrl = r.selectFirst("a")
                        .attr("href")
                    // The greedy \(.+\) removes everything from the first '(' to the last ')', so
                    // "Name (TV)" trims to "Name".
                    val aTitle = r.selectFirst("a")
                        .text()
                        .replace("\\(.+\\)".toRegex(), "")
                        .trim()
                    val lastEp = r.select("p")
                        .text()
                        .lowercase()
                    // isMovie is true when the info text does not mention "tập".
                    animes.add(
                        Anime(
                            aUrl,
                            aTitle,
                            "",
                            !lastEp.contains("tập"),
                            "",
                            source = getSource()
                        )
                    )

                }
        } catch (e: Exception) {
            Logger.log(e)
        }


        return animes
    }

    private fun parseLinkPlays(hash: String, playTech: String, svId: String, filmId: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Server id "0" sends only the hash and the film id. Any other id sends the hash, the
            // play technology, the server id and backuplinks=1.
            val playUrl = if (svId == "0") "link=$hash&id=$filmId"
            else "link=$hash&play=$playTech&id=$svId&backuplinks=1"
            val postData =
                playUrl.toFormBody()

            val res = AnimeVietsubClient.client().getPlayLinks(postData, referer)
                .execute().body()!!

            val jsonData = JSONObject(res.string())
            // With playTech "api", "link" is an array of direct files with labels. Any other value
            // makes "link" a single embed URL.
            if (jsonData.getString("playTech") == "api") {
                val links = ArrayList<LinkPlay>()
                val jsonSubLinks = jsonData.getJSONArray("link")
                for (i in 0 until jsonSubLinks.length()) {
                    val subObj = jsonSubLinks.getJSONObject(i)
                    var subUrl = subObj.getString("file")
                    // A protocol-relative value starting with "//" gets "https:" prepended.
                    if (subUrl.startsWith("//"))
                        subUrl = "https:$subUrl"
                    val label = subObj.getString("label")
                    // A label such as "720p" gives quality 720 through the \d+ pattern; "480" is
                    // passed as findFirst's second argument.
                    val quality = label.findFirst("\\d+", "480").toInt()
                    links.add(
                        LinkPlay(
                            subUrl,
                            "[${getSource().getAnimeSourceCode()}][Dr]",
                            quality,
                            referer = AnimeVietsubClient.referer(),
                            range = "bytes=0-"
                        )
                    )
                }
                // All direct files from this server go out together in one onNext call.
                emitter.onNext(links)
            } else {
                val url = jsonData.getString("link")

                // The embed link is flagged isEmbed. Its label carries the source code and the
                // URL's host name.
                emitter.onNext(
                    listOf(
                        LinkPlay(
                            url,
                            "[${getSource().getAnimeSourceCode()}][${url.hostName()}]",
                            isEmbed = true
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    override fun resolveAnime(anime: Anime): Anime {
        try {
            val res = AnimeVietsubClient.client().getAnimeDetail(anime.url)
                .execute().body()!!.string()
            val doc = Jsoup.parse(res)
            // Keeps the part before the first comma and strips the parenthesized text, so "Name
            // (TV), Alt" becomes "Name".
            anime.title = doc.select("h2.SubTitle")
                .text()
                .split(",")[0]
                .replace("\\(.+\\)".toRegex(), "")
                .trim()
            // The year is the first run of four digits in the date text.
            anime.year = doc.select("span.Date").text().findFirst("\\d{4}")
            // isMovie is true only when findFirst returns empty for digits followed by '/'. A
            // count such as "12/24" therefore marks a series.
            doc.select("span.Time").text().findFirst("\\d+\\/").isEmpty()
                .apply {
                    anime.isMovie = this
                }
            // If no watch button exists, the exception is logged, and the title, year and movie
            // flag already set are kept.
            val watchHref = doc.selectFirst("a.watch_button_more")
            anime.watchUrl = watchHref.attr("href")
            // filmId is read from the raw page HTML: "filmID" followed by non-digits and then
            // digits, so "filmID = 123" gives "123".
            anime.filmId = doc.toString()
                .findGroup("filmID[^\\d]+(\\d+)", 1)
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Returns the same Anime instance it received, changed in place.
        return anime
    }

    override fun getSource() = AnimeSource.ANIMEVIETSUB
}
