/*
 * Screen listing one ranking page of anime. createObservable supplies a fetch of that fixed page,
 * passing the site root as second argument, and parseAnime turns the response body into Anime
 * items through AnimeParser. Load-more is off, so that single page is all it shows; column count,
 * empty icon and empty message come from resources.
 */
package unnamed

import androidx.recyclerview.widget.ListAdapter
import io.reactivex.Observable
import okhttp3.ResponseBody
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.Anime

class RankingFragment : BaseListFragment<Anime, ResponseBody>() {
  override fun parseAnime(data: ResponseBody): List<Anime> {
    return AnimeParser.parseAnimeList(data.string())
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun createObservable(): Observable<ResponseBody> {
    "https://vuighe.net/bang-xep-hang".let { url ->
      return Networking.instance.getApi().getPage(url, "https://vuighe.net/")
    }
  }

  override fun isLoadMoreEnabled(): Boolean {
    return false
  }

  override fun createAdapter(): ListAdapter<Anime, *> {
    return AnimeAdapter()
  }

  override fun getColumnCount(): Int {
    return resources.getInteger(R.integer.number_column_anime_vuighe)
  }

  override fun getEmptyIcon(): Int {
    return R.drawable.ic_hourglass_empty_black_48dp
  }

  override fun getEmptyMessage(): String {
    return context!!.getString(R.string.no_movie)
  }
}
