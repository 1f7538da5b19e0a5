/*
 * Describes a suspendable result that exposes its completed value and any completion exception.
 */
package unnamed

import kotlinx.coroutines.o

interface AsyncResult<T> : o {
    val completionExceptionOrNull: Throwable?
    val completed: T
    suspend fun await(): T
}
