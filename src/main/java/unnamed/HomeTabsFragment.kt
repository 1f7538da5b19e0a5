/*
 * A home screen pager that shows a single all-anime page, or four tabs when both
 * Preferences.checked and Preferences.matchId are true. Views looked up by id are cached in a map.
 * The map is cleared after the view is destroyed, so cached views are dropped along with it.
 */
package unnamed

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import java.util.Calendar
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.AnimeSource

class HomeTabsFragment : PagerFragment() {

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * Returns the cached view if there is one. Otherwise it searches the current view and caches
     * the result only when it is found. Without a view, the result is null.
     */
    override fun findViewCached(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View?>(id)?.apply {
            viewCache[id] = this
        }
    }

    override fun createPagerAdapter(): FragmentPagerAdapter {
        // The four-tab adapter needs both flags to be true. Otherwise the single page is used.
        return if (Preferences.checked && Preferences.matchId)
            FullPagerAdapter(this, childFragmentManager)
        else
            SinglePagerAdapter(this, childFragmentManager)
    }

    /**
     * Tells the pager to keep one page beyond the current one.
     */
    override fun getPageLimit(): Int {
        return 1
    }

    override fun onDestroyView() {
        // The cache is cleared after super.onDestroyView, so old views are not returned once a new
        // view is created.
        super.onDestroyView()
        clearViews()
    }

    class SinglePagerAdapter(private val fragment: Fragment, fm: FragmentManager): FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return 1
        }

        override fun getItem(position: Int): Fragment {
            return AllAnimeFragment()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }

    /**
     * Positions 0 to 2 map to fixed pages. Position 3, and any other index, falls to the else
     * branches, so that tab shows YearlyFragment and is titled with the current four-digit year
     * from Calendar.
     */
    class FullPagerAdapter(private val fragment: Fragment, fm: FragmentManager): FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return 4
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> SourceFragment.create(AnimeSource.ANIMEHAY)
                1 -> UpdatedMoviesFragment()
                2 -> MovieFragment()
                else -> {
                    YearlyFragment()
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> fragment.getString(R.string.categories)
                1 -> fragment.getString(R.string.lastest_update)
                2 -> fragment.getString(R.string.movie)
                else -> Calendar.getInstance().get(Calendar.YEAR).toString()
            }
        }
    }
}
