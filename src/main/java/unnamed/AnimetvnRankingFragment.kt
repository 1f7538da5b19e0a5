/*
 * Turns the ranking page HTML into a list of Anime items, one per list entry. Each item gets its
 * link, title, image, views, details and either episode progress or update info. The rest is UI
 * wiring: the adapter, the column count, and a view lookup cache that is emptied when the view is
 * destroyed.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.ListAdapter
import java.util.regex.Pattern
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

class AnimetvnRankingFragment : BaseRankingFragment() {
    override fun getRankingUrl() = AnimeTvnService.baseUrl + "/bang-xep-hang.html"

    override fun parseAnimeList(data: String): List<Anime> {
        val animeList = mutableListOf<Anime>()
        try {
            val doc = Jsoup.parse(data)

            // If any node is missing, the exception is caught below, and the list built so far is
            // returned without the remaining items.
            doc.selectFirst("ul.rank-film-list").select("li.item").forEach { item ->
                Logger.d("ANIMETVN", item.toString())
                val animeUrl = item.selectFirst("a").attr("href")
                var title = item.selectFirst("h3.title").text()
                // Greedy match removes everything from the first "(" to the last ")", so "Name
                // (TV) (2020)" becomes "Name".
                title = title.replace(Regex("\\(.+\\)"), "").trim()
                var imgUrl = item.selectFirst("img.thumb").attr("src")
                // Falls back to the data-cfsrc attribute when src is empty.
                if (imgUrl == null || imgUrl.isEmpty()) {
                    imgUrl = item.selectFirst("img.thumb").attr("data-cfsrc")
                }
                val viewed = item.parseViewed()
                val filmDetail = item.parseFilmDetail()
                val time = item.parseTime()
                // A time text with no slash, such as a date or label, marks the item as a movie; a
                // text like "5/12" marks a series.
                val isMovie =!time.contains("/")
                val animeItem = Anime(animeUrl, title, imgUrl, isMovie, "")
                animeItem.filmDetail = filmDetail
                animeItem.views = viewed
                animeItem.source = AnimeSource.ANIMETVN
                if (!isMovie) {
                    // "Tập 5/12" gives "5/12", so currentEpisode is 5 and totalEpisodes is "12";
                    // "5/???" keeps "???" as the total. If no match is found, the result is "",
                    // parseInt throws, and parsing stops for all later items.
                    val progressData = extractEpisodeProgress(time)
                    val numberOfEpisodes = progressData.split("/")
                    animeItem.currentEpisode = Integer.parseInt(numberOfEpisodes[0])
                    animeItem.totalEpisodes = numberOfEpisodes[1]
                } else {
                    animeItem.updateInfo = time
                }

                animeList.add(animeItem)
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        return animeList
    }

    /**
     * Removes the span children from the parsed document in place, then returns the text that
     * remains.
     */
    fun Element.parseFilmDetail(): String {
        var viewNode = this.selectFirst("div.film_deatail")
        viewNode.select("span").remove()
        return viewNode.text()
    }

    fun Element.parseTime(): String {
        var viewNode = this.selectFirst("div.time")
        viewNode.select("span").remove()
        return viewNode.text()
    }

    fun extractEpisodeProgress(data:String): String {
        // Matches "current/total" with a numeric total or question marks, e.g. "5/12" or "5/???".
        val pattern = Pattern.compile("\\d+\\/(\\d+|\\?+)")
        val matcher = pattern.matcher(data)
        return if (matcher.find()) {
            matcher.group()
        } else {
            ""
        }
    }

    fun Element.parseViewed(): String {
        var viewNode = this.selectFirst("div.viewed")
        viewNode.select("span").remove()
        return viewNode.text()
    }

    override fun isRefreshable() = true
    override fun createAdapter(): ListAdapter<Anime, *> = RankingAdapter()
    override fun getColumnCount(): Int = resources.getInteger(R.integer.number_column_ranking)
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Only non-null lookups are stored, so an id that is missing now is looked up again on the
     * next call.
     */
    override fun findCachedViewById(id: Int): View? {
        if (viewCache[id] == null) {
            view?.findViewById<View?>(id)?.let {
                viewCache[id] = it
            }
        }
        return viewCache[id]
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache after the view is destroyed so views from the old layout are not
        // returned later.
        clearViewCache()
    }

}
