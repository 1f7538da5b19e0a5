/*
 * Lists the titles parsed from VUIGHE's front page, with load-more turned off so only that single
 * page is shown.
 */
package unnamed

import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/** Vuighe's home: the titles on its front page. */
class VuigheHomeFragment : BaseListFragment<Anime, ResponseBody>() {
    override fun getListUrl(): String = AnimeSource.VUIGHE.url

    override fun parseAnime(data: ResponseBody): List<Anime> = AnimeParser.parseAnimeList(data.string())

    override fun isLoadMoreEnabled(): Boolean = false
}
