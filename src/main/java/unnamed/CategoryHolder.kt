package unnamed

import xyz.bralenix.animetv.model.Category

/** One entry of a source's category list (AnimeLoader.fetchCategories). */
class CategoryHolder(val category: Category)
