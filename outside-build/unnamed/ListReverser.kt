package unnamed

import java.util.Collections

/**
 * Utility class that reverses a given list
 */
open class ListReverser : CollectionUtils() {
    companion object {
        @JvmStatic
        fun <T> reverse(list: MutableList<T>) {
            // Reverses in place and returns nothing, so the caller sees the result through the
            // same list.
            Collections.reverse(list)
        }
    }
}
