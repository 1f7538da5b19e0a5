/*
 * Base for tabbed screens: subclasses supply the pager adapter, and onViewCreated wires it to the
 * ViewPager and TabLayout of fragment_pager.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import xyz.kicu.animevsub.R

/** Tabs over a ViewPager filled by [createPagerAdapter]; the tab strip shows only for two or more pages. */
abstract class PagerFragment : Fragment() {
    abstract fun createPagerAdapter(): FragmentPagerAdapter

    /**
     * The number of pages kept alive on each side of the current one; subclasses may raise it.
     */
    open fun getPageLimit(): Int = 1

    /**
     * Looks views up in the inflated layout and gives null before onCreateView; subclasses may
     * override it with a cache.
     */
    open fun findViewCached(id: Int): View? = view?.findViewById(id)

    open fun clearViews() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = findViewCached(R.id.pager) as ViewPager
        val adapter = createPagerAdapter()
        pager.adapter = adapter
        pager.offscreenPageLimit = getPageLimit()
        val tabs = findViewCached(R.id.tabs) as TabLayout
        tabs.setupWithViewPager(pager)
        // With a count of 1 the tab strip is hidden.
        tabs.visibility = if (adapter.count > 1) View.VISIBLE else View.GONE
    }
}
