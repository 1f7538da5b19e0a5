/*
 * Turns MYANIMELIST responses into the app's models for the AnimeLoader hooks: search reads JSON,
 * while details, episodes and genres parse HTML with Jsoup. Each method catches its own errors,
 * logs them and returns what it had built so far, so a failed request gives an empty list, an
 * unchanged anime or a single placeholder episode instead of an exception.
 */
package xyz.bralenix.animetv.api.myanimelist

import io.reactivex.Observable
import org.json.JSONObject
import org.jsoup.Jsoup
import unnamed.AnimeLoader
import unnamed.CategoryColors
import unnamed.CategoryHolder
import unnamed.Logger
import unnamed.MyAnimeListService
import unnamed.bodyString
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category
import xyz.bralenix.animetv.model.Episode

/**
 * MYANIMELIST through MyAnimeListService: a catalogue (search, details, episode list, genres) with
 * no video of its own; the player finds an episode's links on the other sources.
 */
class MyanimelistLoader : AnimeLoader() {
    private val api get() = MyAnimeListService.getApi()

    override fun getSource(): AnimeSource = AnimeSource.MYANIMELIST

    // The site's prefix search: {"categories": [{"type": "anime", "items": [...]}]}.
    override fun searchAnimes(keyword: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            // Items of every category are collected, whatever their type.
            val categories = JSONObject(api.search(keyword).bodyString()).getJSONArray("categories")
            for (c in 0 until categories.length()) {
                val items = categories.getJSONObject(c).getJSONArray("items")
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    // A missing payload becomes an empty object, so the optString reads give empty
                    // strings and the anime is not marked as a movie.
                    val payload = item.optJSONObject("payload") ?: JSONObject()
                    val anime = Anime(item.getString("url"), item.getString("name"), item.optString("image_url"),
                        payload.optString("media_type") == "Movie", payload.optString("score"),
                        source = getSource(), year = payload.optString("start_year"))
                    anime.status = payload.optString("status")
                    animes.add(anime)
                }
            }
        } catch (e: Exception) {
            // A failure part way keeps the items already read.
            Logger.logError(e)
        }
        return animes
    }

    /** Reads the anime's page: titles, synopsis, picture, score, the information sidebar, genres. */
    override fun resolveAnime(anime: Anime): Anime {
        try {
            val doc = Jsoup.parse(api.pageSync(anime.id).bodyString())
            doc.selectFirst("h1.title-name")?.let { anime.title = it.text() }
            doc.selectFirst("p[itemprop=description]")?.let { anime.description = it.text() }
            // Prefers data-src and falls back to src when it is empty.
            doc.selectFirst("img[itemprop=image]")?.let { anime.thumbnail = it.attr("data-src").ifEmpty { it.attr("src") } }
            doc.selectFirst("div.score-label")?.let { anime.score = it.text() }
            for (info in doc.select("div.spaceit_pad")) {
                val label = info.selectFirst("span.dark_text")?.text() ?: continue
                // The row text begins with its label, e.g. "Type: TV" gives label "Type:" and
                // value "TV".
                val value = info.text().removePrefix(label).trim()
                // Unknown labels are ignored; a non-numeric episode count such as "Unknown" is
                // stored as "???", and Aired keeps its first four-digit year, e.g. "Apr 3, 1998 to
                // Apr 24, 1999" gives 1998.
                when (label) {
                    "English:" -> anime.nameEng = value
                    "Synonyms:" -> anime.otherName = value
                    "Type:" -> anime.isMovie = value == "Movie"
                    "Episodes:" -> anime.totalEpisodes = if (value.toIntOrNull() == null) "???" else value
                    "Status:" -> anime.status = value
                    "Aired:" -> anime.year = Regex("\\d{4}").find(value)?.value ?: anime.year
                }
            }
            // Each genre's id comes from the href of the span's parent, or is empty without one;
            // every genre takes the next color from CategoryColors.
            anime.categories = doc.select("span[itemprop=genre]").map {
                Category(it.parent()?.attr("href") ?: "", it.text(), CategoryColors.nextColor(), getSource())
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return anime
    }

    // The episode list page; a movie or a title without one has a single episode "1".
    override fun loadEpisodes(anime: Anime): List<Episode> {
        val episodes = mutableListOf<Episode>()
        try {
            // trimEnd('/') avoids a double slash, so ".../anime/1/Name/" becomes
            // ".../anime/1/Name/episode".
            val doc = Jsoup.parse(api.pageSync(anime.id.trimEnd('/') + "/episode").bodyString())
            for (row in doc.select("tr.episode-list-data")) {
                // Rows without an episode number cell are skipped.
                val number = row.selectFirst("td.episode-number")?.text() ?: continue
                val link = row.selectFirst("td.episode-title a")?.attr("href") ?: ""
                // Without a title link the id becomes the anime id plus "#" and the number, e.g.
                // "...#3", so each episode still gets its own id.
                episodes.add(Episode(link.ifEmpty { anime.id + "#" + number }, number, link))
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // Also reached after a failed request, so the returned list is never empty.
        if (episodes.isEmpty()) episodes.add(Episode(anime.id, "1", anime.id))
        return episodes
    }

    // Genres of the anime search page ("Action (5,123)" gives "Action").
    override fun fetchCategories(): Observable<List<CategoryHolder>> {
        // The request runs when the Observable is subscribed; errors are logged and the genres
        // read so far are still emitted.
        return Observable.create { emitter ->
            val categories = mutableListOf<CategoryHolder>()
            try {
                val doc = Jsoup.parse(api.cats().bodyString())
                for (a in doc.select("a[href*=/anime/genre/]")) {
                    // "Action (5,123)" loses its trailing count to give "Action"; a title without
                    // a count is unchanged.
                    val title = a.text().replace(Regex("\\s*\\([\\d,]+\\)$"), "")
                    // absUrl needs a base URI, and Jsoup.parse without one yields "" for relative
                    // links, so the raw href is used then.
                    categories.add(CategoryHolder(Category(a.absUrl("href").ifEmpty { a.attr("href") }, title,
                        CategoryColors.nextColor(), getSource())))
                }
            } catch (e: Exception) {
                Logger.logError(e)
            }
            emitter.onNext(categories)
            emitter.onComplete()
        }
    }
}
