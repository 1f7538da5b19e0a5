/*
 * Abstract mutable set of map entries whose contains and remove are final and route to
 * entry-matching and entry-removal hooks that subclasses supply.
 */
package unnamed

internal abstract class AbstractEntrySet<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {

    abstract fun matchesEntry(element: Map.Entry<K, V>): Boolean

    fun containsEntry(element: E): Boolean = matchesEntry(element)

    final override fun contains(element: E) = containsEntry(element)

    final override fun remove(element: E) = removeEntry(element)

    abstract fun removeEntry(element: Map.Entry<*, *>): Boolean
}
