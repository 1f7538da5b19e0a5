/*
 * Runs a keyword search across several sources and shows the merged results in one grid. search
 * disposes any running search, then queries the sources one at a time with concatMap, turning each
 * source's failure into an empty list. reduce joins the lists into one, which is shown once all
 * sources are done. The empty view appears when no result is marked available.
 */
package xyz.bralenix.animetv.view

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import unnamed.AnimeAdapter
import unnamed.AnimeLoader
import unnamed.AppConfig
import unnamed.getSourceSearch
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource

/**
 * Searches the search sources one after another for the keyword; the results keep the sources'
 * order and a tap opens one. An empty keyword or no result shows the empty state.
 */
class SearchActivity : BaseActivity() {
    private val adapter = AnimeAdapter()
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        with(findViewById<RecyclerView>(R.id.results)!!) {
            layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.number_column_anime_vuighe))
            adapter = this@SearchActivity.adapter
        }
        val keyword = findViewById<EditText>(R.id.keyword)!!
        findViewById<Button>(R.id.searchButton)!!.setOnClickListener { search(keyword.text.toString()) }
        // Returns true, consuming the action, only for the search key.
        keyword.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(keyword.text.toString()) }
        }
    }

    fun search(keyword: String) {
        // Disposing first keeps an older, slower search from replacing the new results.
        disposable?.dispose()
        // "  naruto " becomes "naruto", and a keyword of only spaces counts as empty.
        val text = keyword.trim()
        if (text.isEmpty()) {
            show(emptyList())
            return
        }
        findViewById<View>(R.id.loading)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.empty)!!.visibility = View.GONE
        // reduce emits once, after the last source. If source A gives [x], B fails and C gives [y,
        // z], the grid gets [x, y, z].
        disposable = Observable.fromIterable(searchSources())
            .concatMap { source ->
                AnimeLoader.createLoader(source).searchObservable(text).onErrorReturnItem(emptyList())
            }
            .reduce(emptyList<Anime>()) { all, found -> all + found }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it) }, { show(emptyList()) })
    }

    private fun show(animes: List<Anime>) {
        adapter.submitList(animes)
        findViewById<View>(R.id.loading)!!.visibility = View.GONE
        // Results whose isAvailable is false still appear in the list but do not hide the empty
        // view.
        findViewById<View>(R.id.empty)!!.visibility = if (animes.any { it.isAvailable }) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        // Disposing stops an unfinished search from updating a destroyed screen.
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        /** The configured search sources, else the ones picked in settings (by default AnimeSourceKt's). */
        fun searchSources(): List<AnimeSource> = AppConfig.getSearchSources().ifEmpty { getSourceSearch() }
    }
}
