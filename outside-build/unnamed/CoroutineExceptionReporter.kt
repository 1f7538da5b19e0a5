/*
 * Passes an uncaught coroutine exception to each handler from cachedHandlers in turn. It stops as
 * soon as one of them throws ExceptionSuccessfullyProcessed. Otherwise it attaches the coroutine
 * context as a suppressed diagnostic and reports the exception through cachedHandlers.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.handlerException
import kotlinx.coroutines.internal.DiagnosticCoroutineContextException
import kotlinx.coroutines.internal.ExceptionSuccessfullyProcessed

fun handleCoroutineException(
    context: CoroutineContext,
    exception: Throwable
) {
    for (handler: CoroutineExceptionHandler in cachedHandlers.handlers()) {
        try {
            handler.handleException(context, exception)
        } catch (processed: ExceptionSuccessfullyProcessed) {
            // A handler that signals full processing ends the loop and also skips the suppressed
            // diagnostic and the final report.
            return
        } catch (t: Throwable) {
            // Report the exception thrown by the handler together with the original exception
            cachedHandlers.report(handlerException(exception, t))
        }
    }
    try {
        addSuppressed(exception, DiagnosticCoroutineContextException(context))
    } catch (t: Throwable) {
        // Attaching the diagnostic context is optional
    }
    cachedHandlers.report(exception)
}
