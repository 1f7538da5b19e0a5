/*
 * Represents a category list row as either a titled header or a Category item.
 */
package xyz.bralenix.animetv.model

import com.chad.library.adapter.base.entity.SectionEntity

class CategorySection : SectionEntity<Category> {
    constructor(category: Category) : super(category)
    /**
     * Header rows carry only the title string, with no Category attached.
     */
    constructor(isHeader: Boolean, header: String) : super(isHeader, header)
}
