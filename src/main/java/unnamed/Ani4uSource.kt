/*
 * Scrapes one anime site through Ani4uApi into the AnimeLoader model: search items become bare
 * Anime entries, resolveAnime fills type, year and watch URL, loadEpisodes lists episode links,
 * and emitEpisodeLinks pushes playable links to an RxJava emitter. Each method catches its own
 * exceptions and returns or emits only what was collected before the failure.
 */
package unnamed

import android.util.Base64
import io.reactivex.ObservableEmitter
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class Ani4uSource : AnimeLoader() {
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Takes the src of the first iframe inside the media player; with no iframe the index
            // throws, and the catch leaves the emitter untouched.
            var iframe: String = Ani4uApi.instance.pageCall(episode.id, anime.url).bodyString()
                    .parseHtml()
                    .select("div#mediaplayer")
                    .select("iframe")[0].attr("src")

            // A v= query value is Base64-decoded and replaces the iframe
            // source.
            if(iframe.group("v=(.+)",1).isNotEmpty()) {
                iframe = Base64.decode(iframe.group("v=(.+)",1),Base64.DEFAULT).toString(Charsets.UTF_8)

                // Decoded sources without the expected host marker end here with nothing emitted.
                if(!iframe.contains("lotus")) return


                // An .m3u8 suffix and any source not ending in .mp4 both go through parsePlaylist;
                // only .mp4 is emitted directly, labeled [code][DR].
                if(iframe.endsWith("m3u8")) {
                    emitter.onNext(parsePlaylist(iframe))
                } else if(iframe.endsWith(".mp4")) {
                    Logger.d("ANI4U",iframe)
                    val linkPlay = LinkPlay(link = iframe,label = "[${getSource().animeSourceCode}][DR]")
                    emitter.onNext(listOf(linkPlay))
                } else {
                    emitPlaylist(iframe,emitter)
                }
            } else {

                // Undecoded sources are passed on as embeds labeled [source code][domain()].
                val label = StringBuilder()
                label.append("[")
                label.append(getSource().animeSourceCode)
                label.append("][")
                label.append(iframe.domain())
                label.append("]")

                val linkPlay = LinkPlay(
                        link = iframe,
                        label = label.toString() ,
                        isEmbed = true)
                emitter.onNext(listOf(linkPlay))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getSource() = AnimeSource.ANI4U

    override fun resolveAnime(anime: Anime): Anime {
        try {
            val data: Element = Ani4uApi.instance.detail(anime.id).bodyString()
                    .parseHtml()
                    .selectFirst("div.data")

            // Any page text without "TV" counts as a movie; the year is the first four-digit run,
            // and the watch URL is capture 1 of the link whose path contains /xem-anime/.
            anime.isMovie = "TV" !in data.text()
            anime.year = data.text().firstMatch("\\d{4}")

            anime.watchUrl = data.toString().group("<a[^\"]+\"([^\"]+\\/xem-anime\\/[^\"]+)\"[^\"]+\"xemphimnow",1)
        } catch (e: Exception) {
            Logger.e(e)
        }

        return anime
    }

    override fun loadEpisodes(anime: Anime): MutableList<Episode> {

        val listEpisode: ArrayList<Episode> = arrayListOf()
        try {
            // Movies get one episode whose id is the anime URL, so emitEpisodeLinks later requests
            // that page itself.
            if (anime.isMovie) {
                listEpisode.add(Episode(id = anime.url, title = ""))
            } else {
                val call = Ani4uApi.instance.pageCall(anime.url, anime.id)
                val episodes: Elements = call.bodyString()
                        .parseHtml()
                        .select("div.episodelist")
                        .select("a.ep")

                for (element: Element in episodes) {
                    val url: String = element.attr("href")
                    val title: String = element.text()
                    // The episode title is the first number without leading zeros, so "Episode
                    // 012" gives "12".
                    val episodeName: String = title.firstMatch("[1-9]\\d*")
                    listEpisode.add(Episode(id = url, title = episodeName))
                }
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        return listEpisode
    }

    override fun searchAnimes(keyword: String): MutableList<Anime> {
        val listAnime: ArrayList<Anime> = arrayListOf()
        try {
            val call = Ani4uApi.instance.search(keyword)
            val list: Elements = call.bodyString().parseHtml()
                    .select("div.items")
                    .select("div.item")
            // Each result carries only its link, title and source; the other constructor values
            // stay blank or false.
            for (element: Element in list) {
                val url: String = element.selectFirst("a").attr("href")
                val title: String = element.selectFirst("h2").text()
                listAnime.add(Anime(url, title, "", false, "", source = getSource()))
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        return listAnime
    }

    /**
     * Fetches the master playlist and builds one LinkPlay per variant. The pattern needs
     * RESOLUTION to end its #EXT-X-STREAM-INF line, with the URI on the next line:
     * "...RESOLUTION=1280x720" followed by "v720.m3u8" gives quality 720 and link "v720.m3u8".
     */
    fun parsePlaylist(playlist: String): MutableList<LinkPlay> {

        val listLinkPlay: ArrayList<LinkPlay> = arrayListOf()

        try {
            // A failed request throws here and ends with an empty list.
            val content: String = Http.client.get(playlist)

            val p: Pattern = "#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)".toPattern()
            val m: Matcher = p.matcher(content)
            while (m.find()) {
                val url: String = m.group(2)
                val quality = m.group(1).toInt()
                val linkPlay = LinkPlay(
                        link = url,
                        label = "[${getSource().animeSourceCode}][Hls]",
                        quality = quality)

                // Variants whose URL contains the CDN marker get a fixed referer and origin, set
                // after construction.
                if (url.contains("lotuscdn")) {
                    linkPlay.referer = "https://lotus.vn"
                    linkPlay.origin = "https://lotus.vn"
                }

                listLinkPlay.add(linkPlay)
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        return listLinkPlay
    }

    /**
     * Emits parsePlaylist's list unchanged, even when it is empty.
     */
    fun emitPlaylist(playlist: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        emitter.onNext(parsePlaylist(playlist))
    }
}
