/*
 * Lists a source's categories in a two-column grid and opens a tapped category's titles in a child
 * fragment over it. The source arrives as the enum's name in the arguments, the categories come
 * once from the source's loader on an io thread, and the adapter is set when they arrive. The
 * child fragment reuses BaseListFragment: it fetches either the category page or a search for the
 * category's title, and parses pages with the parser that matches the source.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category

/** A source's categories (AnimeLoader.fetchCategories); a tap shows the titles of that category. */
open class CategoriesFragment : Fragment() {
    private var disposable: Disposable? = null

    /**
     * Reads back the name that newInstance stored; a missing argument or an unknown name throws.
     */
    open fun getSource(): AnimeSource = AnimeSource.valueOf(requireArguments().getString(ARG_SOURCE)!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_categories, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.categories)!!
        list.layoutManager = GridLayoutManager(requireContext(), 2)
        // The categories hide while a category's titles show over them.
        childFragmentManager.addOnBackStackChangedListener {
            list.visibility = if (childFragmentManager.backStackEntryCount > 0) View.GONE else View.VISIBLE
        }
        // Only the first emission of the category list is used, and the request is disposed in
        // onDestroyView.
        disposable = AnimeLoader.createLoader(getSource()).fetchCategories().take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ holders ->
                list.adapter = CategoryAdapter(holders.map { it.category }) { openCategory(it) }
            }, { it.printStackTrace() })
    }

    private fun openCategory(category: Category) {
        // Adding to the back stack lets back remove the titles, and the back stack listener then
        // shows the categories again.
        childFragmentManager.beginTransaction()
            .replace(R.id.categoryContent, CategoryAnimeFragment.create(category))
            .addToBackStack(null)
            .commit()
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    class CategoryAdapter(private val categories: List<Category>, private val onClick: (Category) -> Unit) :
        RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(R.id.title)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

        override fun getItemCount(): Int = categories.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = categories[position]
            holder.title.text = category.title
            holder.title.setBackgroundColor(category.color.bgColor)
            holder.title.setTextColor(category.color.textColor)
            holder.itemView.setOnClickListener { onClick(category) }
        }
    }

    /**
     * The titles of one category: its page, read by the source's list parser, or for a source
     * without one, the source's search for the category's name.
     */
    class CategoryAnimeFragment : BaseListFragment<Anime, Any>() {
        private val category: Category get() = requireArguments().getParcelable(ARG_CATEGORY)!!

        /**
         * For example, an id of /the-loai/action becomes the source's url plus that path, a plain
         * id of action becomes url/the-loai/action, and an id starting with http is used as it is.
         */
        override fun getListUrl(): String {
            val id = category.id
            val base = category.animeSource.url
            return when {
                id.startsWith("http") -> id
                id.startsWith("/") -> base + id
                else -> "$base/the-loai/$id"
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun callApi(): Observable<Any> = when (category.animeSource) {
            // These four sources fetch the category page through createObservable; any other
            // source emits a search result list, which parseAnime passes to the base class.
            AnimeSource.ANIMEHAY, AnimeSource.VUIGHE, AnimeSource.ANIME47, AnimeSource.ANIMETVN -> createObservable()
            else -> AnimeLoader.createLoader(category.animeSource).searchObservable(category.title) as Observable<Any>
        }

        override fun parseAnime(data: Any): List<Anime> {
            // Search results arrive as a list, which the base class returns unchanged without
            // setting pageUrl, so such a category loads only once.
            if (data !is ResponseBody) return super.parseAnime(data)
            val html = data.string()
            return when (category.animeSource) {
                // This branch leaves pageUrl unset, so a VUIGHE category shows only its first
                // page.
                AnimeSource.VUIGHE -> AnimeParser.parseAnimeList(html)
                // Each parser pairs with its own next-page finder, whose result createObservable
                // fetches on the next scroll load.
                AnimeSource.ANIME47 -> parseLatestMovies(html).also { pageUrl = findNextPageUrl(html) }
                AnimeSource.ANIMETVN -> parseFilmList(html).also { pageUrl = findNextPageLink(html) }
                else -> parseAnimeList(html).also { pageUrl = parseNextPage(html) }
            }
        }

        companion object {
            /**
             * The category travels as a Parcelable argument, so the fragment can be recreated from
             * its arguments.
             */
            fun create(category: Category) = CategoryAnimeFragment().apply {
                arguments = Bundle().apply { putParcelable(ARG_CATEGORY, category) }
            }
        }
    }

    companion object {
        private const val ARG_SOURCE = "source"
        private const val ARG_CATEGORY = "category"

        fun newInstance(source: AnimeSource): CategoriesFragment = CategoriesFragment().apply {
            arguments = Bundle().apply { putString(ARG_SOURCE, source.name) }
        }
    }
}
