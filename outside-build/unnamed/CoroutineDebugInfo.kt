/*
 * Reads each value from the given DebugCoroutineInfoImpl once, when the object is built, and keeps
 * it with the supplied coroutine context in read-only properties. parent always stays null.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.debug.internal.DebugCoroutineInfoImpl

class CoroutineDebugInfo(source: DebugCoroutineInfoImpl, val context: CoroutineContext) {
    // The source's frame is read but not kept
    val parent: CoroutineStackFrame? = run {
        source.d()
        null
    }
    val creationTime: Long = source.a
    val stackTrace: List<StackTraceElement> = source.e()
    val coroutineName: String? = source.g()
    val lastObservedThread: Thread? = source.lastObservedThread
    val lastObservedFrame: CoroutineStackFrame? = source.f()
    val enhancedStackTrace: List<StackTraceElement> = source.h()
}
