/*
 * Wrapper continuation that reports a substituted CoroutineContext while forwarding every
 * resumption to uCont. In stack-trace walks it adds no element of its own and links to uCont as
 * its caller frame.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Wraps the given continuation with [context].
 */
internal class ContextContinuation<T>(
        val uCont: Continuation<T>,
        override val context: CoroutineContext
) : Continuation<T>, CoroutineStackFrame {
    override val callerFrame: CoroutineStackFrame?
        get() = uCont as? CoroutineStackFrame

    override fun resumeWith(result: Result<T>) = uCont.resumeWith(result)

    override fun getStackTraceElement(): StackTraceElement? = null
}
