package unnamed

import xyz.bralenix.animetv.model.AnimeSource

object SourcePreferences {
    // The source chosen at start (Splash's source selection).
    @JvmStatic
    fun getCurrentSource(): AnimeSource = getAnimeSource()
}
