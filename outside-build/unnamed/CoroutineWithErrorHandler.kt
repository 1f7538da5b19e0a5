/*
 * A coroutine with no result value that attaches to its parent job and reports failures it must
 * handle itself through the context's exception handling.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.handleCoroutineException

internal open class CoroutineWithErrorHandler(
        parentContext: CoroutineContext,
        active: Boolean) : AbstractCoroutine<Unit>(parentContext, initParentJob = true, active = active) {

    override fun handleJobException(exception: Throwable): Boolean {
        handleCoroutineException(context, exception)
        // Returning true tells the job machinery the exception has been handled.
        return true
    }
}
