/*
 * Hosts three tabs, for categories, discover and ranking, in a pager whose adapter builds each
 * page's fragment and title by position. The tab titles come from the host fragment's resources. A
 * view cache is filled lazily and cleared once the view is destroyed.
 */
package unnamed

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.AnimeSource

class TabbedRankingFragment : TabbedBaseFragment() {
    override fun createPagerAdapter(): FragmentPagerAdapter =
        RankingPagerAdapter(this, childFragmentManager)

    class RankingPagerAdapter(
        val fragment: Fragment,
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {

        // Position 0 is categories, 1 is discover, and every other position falls through to the
        // ranking page.
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> CategoriesFragment.newInstance(AnimeSource.VUIGHE)
            1 -> DiscoverFragment()
            else -> {
                RankingFragment()
            }
        }

        // Must stay equal to the number of positions handled by getItem and getPageTitle.
        override fun getCount() = 3

        override fun getPageTitle(position: Int): CharSequence = when (position) {
            0 -> fragment.getString(R.string.categories)
            1 -> fragment.getString(R.string.discover)
            else -> {
                fragment.getString(R.string.rank)
            }
        }
    }

    override fun getOffscreenPageLimit() = 1

    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Stores only views that were found, so a lookup that fails before the view exists is tried
     * again on the next call.
     */
    override fun findCachedViewById(id: Int): View? {
        if (viewCache[id] == null) {
            view?.findViewById<View?>(id)?.let {
                viewCache[id] = it
            }
        }
        return viewCache[id]
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
