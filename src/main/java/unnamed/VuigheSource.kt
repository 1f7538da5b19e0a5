/*
 * Supplies anime data for AnimeSource.VUIGHE by calling the ApiConfig and VsubClient services
 * synchronously and passing JSON or page bodies to AnimeParser. Search and episode loading return
 * lists directly and fall back to an empty list on a null body or an exception. Episode links,
 * discovery, categories and seasons are pushed through RxJava emitters instead. For episode links,
 * each m3u8 entry is decoded and its playlist is split into per-resolution streams, then fb and pt
 * entries are decoded where needed and mapped to a quality bucket.
 */
package unnamed

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.apache.commons.lang3.StringEscapeUtils
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay
import java.util.Random
import java.util.regex.Pattern

class VuigheSource: AnimeLoader() {
    /**
     * Emits one batch for each m3u8 key, then one combined fb/pt batch. Nothing is emitted when
     * the body is null or has no sources. Because the m3u8 step runs first, an exception there
     * lands in the catch and the fb/pt batch is never sent.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val response = ApiConfig.service().sources(anime.url, episode.id, episode.url).execute()
            val jsons = response.body() ?: return
            if (!jsons.asJsonObject.has("sources")) return
            val sourcesJson = jsons.asJsonObject.getAsJsonObject("sources")
            emitM3u8Links(sourcesJson, episode.id, emitter)
            emitSourceLinks(sourcesJson, episode.id, emitter)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns an empty list when the body is null or the call throws.
     */
    override fun loadEpisodes(anime: Anime): List<Episode> {
        try {
            val response = ApiConfig.service()
                .episodes(anime.url, ApiConfig.baseUrl() + "/" + anime.slug).execute()
            val eps = response.body() ?: return emptyList()
            return AnimeParser.parseEpisodes(eps.asJsonObject)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return emptyList()
    }

    override fun fetchAnimeInfo(anime: Anime): Observable<List<Anime>> {
        return Observable.create { emitter: ObservableEmitter<List<Anime>> -> emitSeasons(anime, emitter) }
    }

    override fun searchAnimes(keyword: String): List<Anime> {
        try {
            val resp = ApiConfig.service().search(keyword).execute()
            val json = resp.body() ?: return emptyList()
            return AnimeParser.parseAnimeJson(json.asJsonObject)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return emptyList()
    }

    // Unescapes the raw string, then XORs every char with the given key
    fun decodeLink(raw: String, key: Int): String {
        val output = StringBuilder()
        // Java escape sequences in the raw text become real characters first, so the XOR works on
        // the unescaped characters rather than on backslash sequences.
        val unescapeRaw = StringEscapeUtils.unescapeJava(raw)
        for (i in 0 until unescapeRaw.length) {
            val c = unescapeRaw[i].code
            // XOR with the same key is its own inverse. Callers pass the key as episodeId % 100.
            output.append((c xor key).toChar())
        }
        return output.toString()
    }

    /**
     * A src that already starts with http is kept as it is, and any other src is XOR-decoded. For
     * example, episode "1234" gives key 34. A non-numeric episodeId makes toInt throw
     * NumberFormatException out to the caller.
     */
    fun parseLinks(jsonArray: JsonArray, episodeId: String): List<LinkPlay> {
        val links = arrayListOf<LinkPlay>()
        for (e in jsonArray) {
            val src = e.asJsonObject
            var link = src["src"].asString
            if (!link.startsWith("http"))
                link = decodeLink(link, episodeId.toInt() % 100)
            val quality = src["quality"].asString
            // Any quality containing "000" is dropped. "1080" does not contain that substring, so
            // 1080 entries still pass.
            if (quality.contains("000")) {
                continue
            }
            // The first match wins, checked from 240 upward. For example, "720p" maps to 720, and
            // a label with none of these numbers, such as "HD", falls back to 480.
            val q =
                if (quality.contains("240")) 240
                else if (quality.contains("360")) 360
                else if (quality.contains("480")) 480
                else if (quality.contains("720")) 720
                else if (quality.contains("1080")) 1080
                else 480
            links.add(LinkPlay(link, "[VG][DR]", q))
        }
        return links
    }

    /**
     * Appends fb entries before pt entries into one list. The list is emitted even when both keys
     * are absent, which gives an empty batch.
     */
    fun emitSourceLinks(
        sourcesJson: JsonObject,
        episodeId: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        val links = arrayListOf<LinkPlay>()
        if (sourcesJson.has("fb")) {
            val jsons = sourcesJson["fb"].asJsonArray
            links.addAll(parseLinks(jsons, episodeId))
        }
        if (sourcesJson.has("pt")) {
            val jsons = sourcesJson["pt"].asJsonArray
            links.addAll(parseLinks(jsons, episodeId))
        }
        emitter.onNext(links)
    }

    fun emitM3u8Links(
        sourcesJson: JsonObject,
        episodeId: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        if (!sourcesJson.has("m3u8")) return
        val m3u8Json = sourcesJson.getAsJsonObject("m3u8")
        // Key names are ignored. Each value is handled on its own, and each produces a separate
        // emission from parseHlsPlaylist.
        m3u8Json.keySet().forEach {
            val link = m3u8Json[it].asString
            // Uses the same key rule as parseLinks. The substring "payist" in the decoded text is
            // replaced with "playlist" before the URL is requested.
            val playlist = decodeLink(link, episodeId.toInt() % 100).replace("payist", "playlist")
            parseHlsPlaylist(playlist, episodeId, emitter)
        }
    }

    fun parseHlsPlaylist(
        url: String,
        episodeId: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        val links = arrayListOf<LinkPlay>()
        // A null body makes the !! throw, and the exception propagates to emitEpisodeLinks.
        // ApiConfig.baseUrl() is passed along with the playlist URL.
        val resp = ApiConfig.service().playlist(url, ApiConfig.baseUrl()).execute().body()!!.string()
        Logger.debug("parseHff", resp)
        // Group 1 is the height from RESOLUTION and group 2 is the line after the tag. For
        // example, "#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720\nhd.m3u8" gives quality 720
        // and path "hd.m3u8".
        val regex = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
        val matcher = regex.matcher(resp)
        while (matcher.find()) {
            // The relative path is joined onto whatever RegexUtils.baseUrl returns for the
            // playlist URL.
            val playlistUrl = RegexUtils.baseUrl(url) + matcher.group(2)
            val quality = matcher.group(1).toInt()
            if (playlistUrl.isNotEmpty()) {
                links.add(
                    LinkPlay(link = playlistUrl,
                        label = "[${AnimeSource.VUIGHE.animeSourceCode}][ST]",
                        quality = quality,
                        referer = "https://vuighe.net/"
                    ))
            }
        }
        emitter.onNext(links)
    }


    override fun fetchDiscoverAnime(): Observable<Anime> {
        return Observable.create { emitter -> emitRandomAnime(emitter) }
    }

    override fun getSource(): AnimeSource {
        return AnimeSource.VUIGHE
    }

    /**
     * Treats every pair as the same year, whatever the input.
     */
    override fun sameYear(rawAnime: Anime, anime: Anime): Boolean {
        return true
    }

    override fun fetchCategories(): Observable<List<CategoryHolder>> {
        return Observable.create { emitter -> emitCategories(emitter) }
    }

    override fun resolveAnime(anime: Anime): Anime {
        // An anime that already has a url is returned unchanged. Otherwise its page is fetched by
        // slug and parsed, and on any failure the original object is returned.
        if (anime.url.isNotEmpty()) return anime
        try {
            val response = VsubClient.service().fetchPage(ApiConfig.baseUrl() + "/" + anime.slug)
                .execute().body()!!
            return AnimeParser.fillAnimeDetails(anime, response.string())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return anime
    }

    companion object {
        /**
         * Picks one anime at random from the first 20 latest entries. A null body, an empty list
         * or an error emits nothing, but onComplete still runs so subscribers finish.
         */
        fun emitRandomAnime(emitter: ObservableEmitter<Anime>) {
            try {
                val response = ApiConfig.service()
                    .latest(20, 0).execute().body()
                if (response != null) {
                    val list = AnimeParser.parseAnimeJson(response.asJsonObject)
                    if (list.isNotEmpty()) {
                        val index = Random().nextInt(list.size)
                        emitter.onNext(list[index])
                    }
                }
            } catch (ex: Exception) {
                Logger.error(ex)
            }
            emitter.onComplete()
        }

        fun emitCategories(emitter: ObservableEmitter<List<CategoryHolder>>) {
            try {
                val response = VsubClient.service()
                    .fetchPage(VsubClient.baseUrl(), "").execute()
                val doc = response.body()
                if (doc != null) {
                    // Each parsed genre is wrapped in a CategoryHolder, and the whole list is
                    // emitted as one batch.
                    val categories = AnimeParser.parseGenres(doc.string()).map { CategoryHolder(it)  }
                    emitter.onNext(categories)
                } else {
                    emitter.onNext(emptyList())
                }
            } catch (ex: Exception) {
                Logger.error(ex)
            }
            emitter.onComplete()
        }

        /**
         * Picks one of the anime's categories at random and fetches 10 entries from it. When the
         * anime has no categories, nothing is emitted and only onComplete runs.
         */
        fun emitSeasons(anime: Anime, emitter: ObservableEmitter<List<Anime>>) {
            try {
                if (anime.categories.isNotEmpty()) {
                    val randIndex = Random().nextInt(anime.categories.size)
                    val cat = anime.categories[randIndex]
                    val response = ApiConfig.service()
                        .byCategory(10, 0, cat.id).execute()
                    val jsons = response.body()
                    if (jsons != null) {
                        val seasons = AnimeParser.parseAnimeJson(jsons.asJsonObject)
                            .filter { s -> s.isCurrent }
                        emitter.onNext(seasons)
                    } else {
                        emitter.onNext(arrayListOf())
                    }
                }
            } catch (ex: Exception) {
                Logger.error(ex)
            }
            emitter.onComplete()
        }
    }
}
