/*
 * Implements the AnimeLoader contract against the LokLok API: search, episode listing and stream
 * link lookup. Each provider instance creates one random session id and sends it with every
 * request. loadEpisodes keeps only episodes that have a Vietnamese subtitle. For each definition
 * of such an episode it emits an Episode whose url is the definition code and whose data is the
 * height. emitEpisodeLinks later sends those values back to obtain the media URL. The network
 * methods catch exceptions, report them and return or emit what they have.
 */
package unnamed

import io.reactivex.ObservableEmitter
import java.util.Locale
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class LokLokProvider : AnimeLoader() {

    /**
     * Computed once at construction and reused for every request this instance makes.
     */
    val sessionId = generateSessionId()

    override fun getSource():AnimeSource{
        return AnimeSource.LOKLOK
    }

    override fun emitEpisodeLinks(episode: Episode,anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val api = LokLokApi.Factory.create()
            // episode.url carries the definition code that loadEpisodes stored.
            val response = api.getMedia(anime.id, episode.id, episode.url, sessionId).execute()
            val body = response.body() as JSONObject
            val m3u8 = body.getJSONObject("data").getString("mediaUrl")
            val label = "[${getSource().animeSourceCode}][ST]"
            // episode.data must be numeric, such as "720", and both data and subtitle must be
            // non-null; otherwise the exception is reported and nothing is emitted.
            emitter.onNext(listOf(LinkPlay(m3u8, label, episode.data!!.toInt(),subtitle = episode.subtitle!!,type="hls")))
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    override fun searchAnimes(keyword: String): MutableList<Anime> {
        val list = mutableListOf<Anime>()
        try {
            val api = LokLokApi.Factory.create()
            // JSONObject.quote escapes the lowercased keyword so that embedded quotes cannot break
            // the payload; for example, My "Show" becomes "my \"show\"".
            val payload = JSONObject("""{"size":12,"searchKeyWord":${JSONObject.quote(keyword.lowercase())},"searchType":"","sort":""}""")
            val response = api.search(payload, sessionId).execute()
            val body = response.body() as JSONObject
            val animes = body.getJSONObject("data").getJSONArray("searchResults")
            for (i in 0 until animes.length()) {
                val anime = animes.getJSONObject(i)
                val id = anime.getString("id")
                val name = anime.getString("name")
                val year = anime.getString("releaseTime")
                val type = anime.getJSONObject("dramaType").getString("code")
                // The comparison ignores case, so MOVIE and Movie both mark the item as a movie.
                val isMovie = type.lowercase() == "movie"
                list.add(Anime(id, name, "", isMovie, "", year = year, source = getSource()))
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        return list
    }

    override fun loadEpisodes(anime: Anime): MutableList<Episode> {
        val list = mutableListOf<Episode>()
        try {
            val api = LokLokApi.Factory.create()
            val response = api.getDetail(anime.id, sessionId).execute()
            val body = response.body() as JSONObject
            val episodes = body.getJSONObject("data").getJSONArray("episodeVo")
            for (i in 0 until episodes.length()) {
                val ep = episodes.getJSONObject(i)
                val subtitlingList = ep.getJSONArray("subtitlingList")
                val subtitle = findVietnameseSubtitle(subtitlingList)
                // Episodes without a vi subtitle are skipped entirely.
                if (subtitle.isNotEmpty()) {
                    val id = ep.getString("id")
                    val epName = ep.getString("seriesNo")
                    val definitionList = ep.getJSONArray("definitionList")
                    for (j in 0 until definitionList.length()) {
                        val def = definitionList.getJSONObject(j)
                        val url = def.getString("code")
                        // The value is group 1 of the height pattern, matched against the
                        // lowercased description, so "HD 1080P" gives 1080; other heights fall
                        // back to "720".
                        val quality = RegexUtils.findGroupOrDefault(def.getString("fullDescription").lowercase(), "(720|540|360|480|1080)p", 1, "720")
                        // Each definition adds its own Episode with the same id and seriesNo, so
                        // one source episode can appear several times.
                        list.add(Episode(id, epName, url, data = quality, subtitle = subtitle))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        return list
    }

    /**
     * Returns the subtitlingUrl of the first entry whose languageAbbr is exactly vi, or an empty
     * string if there is none. A malformed entry is reported, stops the scan and also yields the
     * empty string.
     */
    fun findVietnameseSubtitle(arr: JSONArray): String {
        try {
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val languageAbbr = item.getString("languageAbbr")
                val subtitlingUrl = item.getString("subtitlingUrl")
                if (languageAbbr == "vi")
                    return subtitlingUrl
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        return ""
    }

    /**
     * Appends 16 characters (indices 0..15), each drawn from 36 digits and lowercase letters with
     * a new Random created for each pick.
     */
    fun generateSessionId(): String {
        val source = "0123456789qwertyuiopasdfghjklzxcvbnm"
        val sb = StringBuilder()
        for (i in 0..15) {
            sb.append(source[Random().nextInt(source.length)])
        }
        return sb.toString()
    }

    /**
     * No extra lookup is made; the anime is returned as given.
     */
    override fun resolveAnime(anime: Anime): Anime {
        return anime
    }

}
