/*
 * Shows the category screen with MYANIMELIST chosen as the source.
 */
package unnamed

import xyz.bralenix.animetv.model.AnimeSource

/** MyAnimeList's home: its categories. */
class MyAnimeListHomeFragment : CategoriesFragment() {
    override fun getSource(): AnimeSource = AnimeSource.MYANIMELIST
}
