/*
 * Lets a select clause claim the selection with a result, complete it, and react to cancellation.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

public interface SelectInstance<in R> {
    public val context: CoroutineContext

    public fun trySelect(clauseObject: Any, result: Any?): Boolean

    public fun complete(result: Any)

    public fun invokeOnCancellation(cancelHandler: CancelHandler)
}
