/*
 * Lists Anime47's latest titles, taking the next page's URL from the same HTML.
 */
package unnamed

import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/** Anime47's home: its latest titles, then the following pages. */
class Anime47HomeFragment : BaseListFragment<Anime, ResponseBody>() {
    override fun getListUrl(): String = AnimeSource.ANIME47.url

    override fun parseAnime(data: ResponseBody): List<Anime> {
        // OkHttp's string() consumes the body, so the HTML is read once here and used by both
        // parsers.
        val html = data.string()
        pageUrl = findNextPageUrl(html)
        return parseLatestMovies(html)
    }
}
