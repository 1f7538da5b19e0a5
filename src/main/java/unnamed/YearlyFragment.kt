package unnamed

import java.util.Calendar
import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/** The AnimeHay list of this year's titles, page by page. */
class YearlyFragment : BaseListFragment<Anime, ResponseBody>() {
    override fun getListUrl(): String =
        AnimeSource.ANIMEHAY.url + "/nam-phat-hanh/" + Calendar.getInstance().get(Calendar.YEAR)
}
