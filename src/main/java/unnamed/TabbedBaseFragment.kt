/*
 * Maps PagerFragment's hooks onto overridable methods with defaults: one offscreen page, view
 * lookups straight from the fragment's view, and nothing to clear.
 */
package unnamed

import android.view.View

/** [PagerFragment] under the member names the tabbed screens use. */
abstract class TabbedBaseFragment : PagerFragment() {
    open fun getOffscreenPageLimit(): Int = 1

    open fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    open fun clearViewCache() {}

    override fun getPageLimit(): Int = getOffscreenPageLimit()

    override fun findViewCached(id: Int): View? = findCachedViewById(id)

    override fun clearViews() = clearViewCache()
}
