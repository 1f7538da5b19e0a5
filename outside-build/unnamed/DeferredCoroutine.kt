/*
 * A coroutine that attaches to its parent job and exposes its finished value through AsyncResult's
 * completed property.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine

open class DeferredCoroutine<T>(
        parentContext: CoroutineContext,
        active: Boolean) : AbstractCoroutine<T>(parentContext, true, active), AsyncResult<T> {

    override val completed: T
        get() = getCompletedInternal() as T

}
