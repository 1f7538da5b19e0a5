package unnamed

import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/** AnimeHay's home: the titles on its front page, then the following pages. */
class AnimeHayHomeFragment : BaseListFragment<Anime, ResponseBody>() {
    override fun getListUrl(): String = AnimeSource.ANIMEHAY.url
}
