/*
 * Wraps the internal SetBuilder. Create one, fill it, then buildSet casts it back and calls build.
 * Any other Set fails the cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.util.Collections
import kotlin.collections.builders.SetBuilder

fun <E> Set<E>.buildSet(): Set<E> {
    return (this as SetBuilder<E>).build()
}

fun <E> newSetBuilder(): Set<E> = SetBuilder()

fun <E> newSetBuilderWithCapacity(capacity: Int): Set<E> = SetBuilder(capacity)

fun <T> singletonSet(element: T): Set<T> = Collections.singleton(element)
