package unnamed

import xyz.bralenix.animetv.model.AnimeSource

/** The site whose list pages the plain list screens read. */
object Site {
    val baseUrl: String
        get() = AnimeSource.ANIMEHAY.url
}
