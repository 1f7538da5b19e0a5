/*
 * Avoids allocating for zero or one element: add stores the first element bare and creates an
 * ArrayList of capacity 4 only on the second.
 */
package unnamed

/** Holds nothing, a single element, or an ArrayList of elements. */
@JvmInline
internal value class InlineList<E>(private val holder: Any? = null) {
  @Suppress("UNCHECKED_CAST")
  fun add(element: E): InlineList<E> {
    return when (holder) {
      null -> InlineList(element)
      is ArrayList<*> -> {
        (holder as ArrayList<E>).add(element)
        InlineList(holder)
      }
      else -> {
        val list = ArrayList<E>(4)
        list.add(holder as E)
        list.add(element)
        InlineList(list)
      }
    }
  }
}
