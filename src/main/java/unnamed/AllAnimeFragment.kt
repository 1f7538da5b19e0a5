package unnamed

import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/** The AnimeHay series list, page by page. */
class AllAnimeFragment : BaseListFragment<Anime, ResponseBody>() {
    override fun getListUrl(): String = AnimeSource.ANIMEHAY.url + "/phim-bo"
}
