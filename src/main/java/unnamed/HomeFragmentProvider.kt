package unnamed

import androidx.fragment.app.Fragment
import xyz.bralenix.animetv.model.AnimeSourceKt

/** The home tab: the home screen of the current source. */
object HomeFragmentProvider {
    fun newHomeFragment(): Fragment = AnimeSourceKt.getHomeFragment()
}
