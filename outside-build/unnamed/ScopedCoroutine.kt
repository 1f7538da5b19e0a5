/*
 * Coroutine that runs a nested scope and returns its final state to the caller's continuation,
 * first passing that state through recoverResult against the continuation. For stack traces it
 * reports the caller's frame as its parent and adds no element of its own. Both completion paths
 * deliver the same recovered result and differ only in how the caller is resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.AbstractCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

internal open class ScopedCoroutine<T>(
    context: CoroutineContext,
    @JvmField val continuation: Continuation<T>
) : AbstractCoroutine<T>(context, true, true), CoroutineStackFrame {

    final override val callerFrame: CoroutineStackFrame? get() = continuation as? CoroutineStackFrame

    final override fun getStackTraceElement(): StackTraceElement? = null

    final internal override val isScopedCoroutine: Boolean get() = true

    override fun afterCompletion(state: Any?) {
        // Resume cancellably through the intercepted continuation
        continuation.intercepted().resumeCancellableWith(state.recoverResult(continuation))
    }

    override fun afterResume(state: Any?) {
        // Resume the continuation directly
        continuation.resumeWith(state.recoverResult(continuation))
    }
}
