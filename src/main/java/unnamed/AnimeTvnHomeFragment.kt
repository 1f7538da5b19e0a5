package unnamed

import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/** AnimeTVN's home: the titles on its front page, then the following pages. */
class AnimeTvnHomeFragment : BaseListFragment<Anime, ResponseBody>() {
    override fun getListUrl(): String = AnimeSource.ANIMETVN.url

    override fun parseAnime(data: ResponseBody): List<Anime> {
        val html = data.string()
        pageUrl = findNextPageLink(html)
        return parseFilmList(html)
    }
}
