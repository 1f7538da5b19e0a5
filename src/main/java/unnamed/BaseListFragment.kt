/*
 * Shows a grid of items fetched through RxJava and adds later pages as the user scrolls to the
 * bottom. A load runs callApi on an io thread, maps each emission through parseAnime, and appends
 * the result to items on the main thread; completion or an error ends it through loaded. The
 * loading flag keeps one load at a time, and pageUrl carries the next page from one load to the
 * next. Items outlive the view, so a recreated view shows them without fetching again, and only
 * reload clears items and pageUrl to start over.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import xyz.kicu.animevsub.R

/**
 * A grid of items loaded once from [callApi] (by default the page at [getListUrl], parsed by
 * [parseAnime]), with further pages while [isLoadMoreEnabled] and an empty state.
 * T is the item type, D what the source emits: a page body or a ready list.
 */
open class BaseListFragment<T, D> : Fragment() {
    private var disposable: Disposable? = null
    private val items = mutableListOf<T>()
    private var loading = false
    private lateinit var adapter: ListAdapter<T, *>

    /** The page [createObservable] reads next: [getListUrl], then each next page found on it. */
    protected var pageUrl: String? = null

    open fun getListUrl(): String = ""

    @Suppress("UNCHECKED_CAST")
    open fun createObservable(): Observable<D> {
        val url = pageUrl ?: getListUrl()
        return Networking.instance.getApi().getPage(url, url) as Observable<D>
    }

    open fun callApi(): ObservableSource<D> = createObservable()

    /** A page body is read as an AnimeHay list page (its next page is kept); a list is taken as is. */
    @Suppress("UNCHECKED_CAST")
    open fun parseAnime(data: D): List<T> = when (data) {
        is ResponseBody -> data.string().let { html ->
            pageUrl = parseNextPage(html)
            parseAnimeList(html)
        }
        is List<*> -> data
        else -> emptyList<T>()
    } as List<T>

    open fun isLoadMoreEnabled(): Boolean = true

    open fun isRefreshable(): Boolean = false

    @Suppress("UNCHECKED_CAST")
    open fun createAdapter(): ListAdapter<T, *> = AnimeAdapter() as ListAdapter<T, *>

    open fun getColumnCount(): Int = resources.getInteger(R.integer.number_column_anime_vuighe)

    open fun getEmptyIcon(): Int = R.drawable.ic_hourglass_empty_black_48dp

    open fun getEmptyMessage(): String = getString(R.string.no_movie)

    open fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    open fun clearViewCache() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_base_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = createAdapter()
        val list = findCachedViewById(R.id.list) as RecyclerView
        list.layoutManager = GridLayoutManager(requireContext(), getColumnCount())
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads the next page only when a downward scroll has reached the end of the list
                // and a next page is known; a load already running makes load return at once.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && isLoadMoreEnabled() && pageUrl != null) load()
            }
        })
        val refresh = findCachedViewById(R.id.refresh) as SwipeRefreshLayout
        refresh.isEnabled = isRefreshable()
        refresh.setOnRefreshListener { reload() }
        (findCachedViewById(R.id.emptyIcon) as ImageView).setImageResource(getEmptyIcon())
        (findCachedViewById(R.id.emptyMessage) as TextView).text = getEmptyMessage()
        // A view recreated after onDestroyView keeps the items already fetched, so it shows them
        // instead of fetching again.
        if (items.isEmpty()) reload() else showItems()
    }

    /** Drops the loaded items and loads the first page again. */
    fun reload() {
        // Both the cancel and the reset of loading are needed, since load returns at once while
        // loading is still true.
        disposable?.dispose()
        loading = false
        pageUrl = null
        items.clear()
        load()
    }

    private fun load() {
        if (loading) return
        loading = true
        findCachedViewById(R.id.loading)?.visibility = View.VISIBLE
        disposable = Observable.wrap(callApi())
            .map { parseAnime(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Each emission appends its items, while loading stays true until completion calls
                // loaded.
                items.addAll(it)
                showItems()
            }, {
                it.printStackTrace()
                loaded()
            }, { loaded() })
    }

    private fun loaded() {
        loading = false
        // Without load more, the next page is dropped, so the scroll listener never loads again.
        if (!isLoadMoreEnabled()) pageUrl = null
        showItems()
    }

    private fun showItems() {
        if (view == null) return
        // A copy is submitted because ListAdapter ignores a list that is the same instance as the
        // one it already holds, so later additions to items would not show.
        adapter.submitList(items.toList())
        findCachedViewById(R.id.loading)?.visibility = if (loading) View.VISIBLE else View.GONE
        (findCachedViewById(R.id.refresh) as SwipeRefreshLayout).isRefreshing = false
        // The empty state shows only once a load has ended with no items.
        findCachedViewById(R.id.empty)?.visibility =
            if (!loading && items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        // The request is cancelled with the view, and loading is cleared so that a recreated view
        // does not show the spinner for a request that no longer runs.
        disposable?.dispose()
        loading = false
        super.onDestroyView()
        clearViewCache()
    }
}
