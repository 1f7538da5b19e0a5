/*
 * Turns ANIMECHILL's JSON search results and season lists into Anime and Episode objects, and
 * keeps each episode's raw sources array as a JSON string in its data field. Movies already get
 * their single episode during search, so loadEpisodes hands that list back and only series make a
 * seasons request. emitEpisodeLinks then rebuilds play links from the stored string without any
 * further request.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.json.JSONArray
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

/**
 * The ANIMECHILL JSON api over AnimeChillClient. A search result ("posters") is a movie or a
 * series; a movie carries its sources itself and becomes one episode, a series' episodes come
 * from its seasons. Each episode keeps its sources ({url, quality, type}) in Episode.data.
 * Failures are logged and give what was read so far.
 */
class AnimechillSource : AnimeLoader() {
    override fun getSource() = AnimeSource.ANIMECHILL

    override fun searchAnimes(keyword: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            // A missing body or posters key becomes an empty array, so the search just returns no
            // results.
            val posters = AnimeChillClient.getApi().search(keyword).execute().body()?.optJSONArray("posters") ?: JSONArray()
            for (i in 0 until posters.length()) {
                val poster = posters.getJSONObject(i)
                val id = poster.getString("id")
                // Any other type, including a missing one, is treated as a series.
                val isMovie = poster.optString("type") == "movie"
                val anime = Anime(id, poster.getString("title"), poster.optString("image"), isMovie,
                    source = getSource(), year = poster.optString("year"))
                // The movie's only episode reuses the poster id and has an empty title; without a
                // sources array its data stays null.
                if (isMovie) anime.episodes = listOf(Episode(id, "", data = poster.optJSONArray("sources")?.toString()))
                animes.add(anime)
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animes
    }

    override fun resolveAnime(anime: Anime) = anime

    override fun loadEpisodes(anime: Anime): List<Episode> {
        if (anime.isMovie) return anime.episodes
        val episodes = mutableListOf<Episode>()
        try {
            val seasons = AnimeChillClient.getApi().getSeasons(anime.id).execute().body() ?: JSONArray()
            for (i in 0 until seasons.length()) {
                val list = seasons.getJSONObject(i).optJSONArray("episodes") ?: continue
                for (j in 0 until list.length()) {
                    val episode = list.getJSONObject(j)
                    // The title is cut to its first digit run that starts with a non-zero digit,
                    // e.g. "Tập 07" gives "7".
                    episodes.add(Episode(episode.getString("id"), episode.optString("title").findFirst("[1-9]\\d*"),
                        data = episode.optJSONArray("sources")?.toString()))
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return episodes
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Null data parses as an empty array, so an empty list is emitted.
            val sources = JSONArray(episode.data ?: "[]")
            emitter.onNext((0 until sources.length()).map {
                val source = sources.getJSONObject(it)
                val url = source.getString("url")
                val type = source.optString("type")
                // Embed sources are labelled with their host. Every other type becomes a direct
                // link whose quality comes from the quality field, with the last flag set only for
                // type "m3u8".
                if (type == "embed") LinkPlay(url, "[${getSource().animeSourceCode}][${url.hostName()}]", isEmbed = true)
                else LinkPlay(url, "[${getSource().animeSourceCode}][DR]", RegexUtils.qualityOf(source.optString("quality")), type == "m3u8")
            })
        } catch (e: Exception) {
            Logger.error(e)
        }
    }
}
