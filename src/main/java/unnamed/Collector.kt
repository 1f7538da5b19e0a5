package unnamed

/**
 * Receives values one at a time, or all values of an iterator or a sequence.
 */
public abstract class Collector<in T> {
    public abstract suspend fun emit(value: T)
    public abstract suspend fun emitAll(iterator: Iterator<T>)

    public suspend fun collect(sequence: Sequence<T>) {
        emitAll(sequence.iterator())
    }
}
