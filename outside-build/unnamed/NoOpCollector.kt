/*
 * Collector that accepts any value, null included, and discards it, returning at once.
 */
package unnamed

object NoOpCollector : ValueCollector<Any?> {
    override suspend fun emit(value: Any?) = Unit
}
