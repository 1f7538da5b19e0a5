package unnamed

import xyz.bralenix.animetv.model.Category

/** One entry of a source's category list (AnimeLoader.fetchServers). */
class CategoryHolder(val category: Category)
