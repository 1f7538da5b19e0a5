package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import kotlinx.coroutines.YieldContext
import kotlinx.coroutines.ensureActive

/**
 * Yields the thread (or thread pool) of the current coroutine dispatcher.
 * Always checks the current job for cancellation, even when it does not suspend.
 */
public suspend fun yield(): Unit = suspendCoroutineUninterceptedOrReturn { uCont ->
    val context = uCont.context
    // If the job is cancelled, this throws CancellationException before any dispatch happens.
    context.ensureActive()
    val cont = uCont.intercepted() as? DispatchedContinuation<Unit> // not dispatched: completes immediately
        ?: return@suspendCoroutineUninterceptedOrReturn Unit
    if (cont.dispatcher.isDispatchNeeded(context)) {
        // regular dispatcher: simple dispatchYield
        cont.dispatchYield(context, Unit)
        COROUTINE_SUSPENDED
    } else {
        // The YieldContext records whether the dispatcher turned out to be unconfined
        val yieldContext = YieldContext()
        // During this call, the dispatcher sets a flag on the YieldContext if it is unconfined.
        cont.dispatchYield(context + yieldContext, Unit)
        if (yieldContext.dispatcherWasUnconfined) {
            // An unconfined dispatcher suspends only when yieldUndispatched returns true;
            // otherwise the call returns at once.
            if (cont.yieldUndispatched()) COROUTINE_SUSPENDED
            else Unit
        } else {
            COROUTINE_SUSPENDED
        }
    }
}
