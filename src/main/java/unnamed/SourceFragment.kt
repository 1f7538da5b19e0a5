package unnamed

import androidx.fragment.app.Fragment
import xyz.bralenix.animetv.model.AnimeSource

/** A source's tab: its categories. */
object SourceFragment {
    fun create(source: AnimeSource): Fragment = CategoriesFragment.newInstance(source)
}
