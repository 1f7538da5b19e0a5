package unnamed

import io.reactivex.Observable
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/** A title picked at random by Vuighe; refreshing picks another. */
class DiscoverFragment : BaseListFragment<Anime, List<Anime>>() {
    override fun callApi(): Observable<List<Anime>> =
        AnimeLoader.createLoader(AnimeSource.VUIGHE).fetchDiscoverAnime().toList().toObservable()

    override fun isLoadMoreEnabled(): Boolean = false

    override fun isRefreshable(): Boolean = true
}
