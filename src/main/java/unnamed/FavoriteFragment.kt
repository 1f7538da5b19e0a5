package unnamed

import io.reactivex.Observable
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.Anime

/** The favorites tab: the favorite titles, newest first, read again whenever the tab shows. */
class FavoriteFragment : BaseListFragment<Anime, List<Anime>>() {
    override fun callApi(): Observable<List<Anime>> {
        val database = AnimeDatabase.getInstance(requireContext())
        return Observable.fromCallable { database.getFavorites() }
    }

    override fun isLoadMoreEnabled(): Boolean = false

    override fun getEmptyMessage(): String = getString(R.string.no_favorite)

    override fun onResume() {
        super.onResume()
        reload()
    }
}
