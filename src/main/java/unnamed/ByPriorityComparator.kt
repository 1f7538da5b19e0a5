/*
 * Sorts LinkPlay items by ascending quality, so 720 comes before 1080. Any other type fails the
 * cast.
 */
package unnamed

import xyz.bralenix.animetv.model.LinkPlay

class ByPriorityComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        val p1 = (o1 as LinkPlay).quality
        val p2 = (o2 as LinkPlay).quality
        return compareValues(-p2, -p1)
    }
}
