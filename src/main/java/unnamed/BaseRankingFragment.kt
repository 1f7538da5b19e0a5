/*
 * Fetches a single ranking page and parses it with the subclass's parser; load more is off, so no
 * next page is kept and scrolling never loads another.
 */
package unnamed

import io.reactivex.Observable
import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime

/** A ranking page: one page at [getRankingUrl], read by [parseAnimeList]. */
abstract class BaseRankingFragment : BaseListFragment<Anime, ResponseBody>() {
    abstract fun getRankingUrl(): String

    abstract fun parseAnimeList(data: String): List<Anime>

    override fun createObservable(): Observable<ResponseBody> =
        Networking.instance.getApi().getPage(getRankingUrl(), getRankingUrl())

    override fun parseAnime(data: ResponseBody): List<Anime> = parseAnimeList(data.string())

    override fun isLoadMoreEnabled(): Boolean = false
}
