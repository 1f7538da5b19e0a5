/*
 * Runs a recursive suspend block without growing the call stack. Each transform call suspends,
 * records its caller's continuation and argument, and runLoop then starts the block again with
 * that argument. A returned value resumes the recorded caller, and the outermost completion
 * reaches resumeWith on this object, which stores the result and ends the loop.
 */
package unnamed

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

internal class SequenceCoroutine<T, R>(
    var block: suspend SequenceScope<T, R>.(value: T) -> R,
    var value: T
) : SequenceScope<T, R>(), Continuation<R> {
    private var state: Result<Any?> = Uninitialized
    @Suppress("UNCHECKED_CAST")
    private var nextStep: Continuation<Any?>? = this as Continuation<Any?>

    override val context: CoroutineContext get() = EmptyCoroutineContext

    @Suppress("UNCHECKED_CAST")
    override suspend fun transform(value: T): R = suspendCoroutineUninterceptedOrReturn {
        nextStep = it as Continuation<Any?>
        this.value = value
        COROUTINE_SUSPENDED
    }

    override fun resumeWith(result: Result<R>) {
        state = result
        nextStep = null
    }

    fun runLoop(): R {
        while (true) {
            val result = state
            val continuation = nextStep
            if (continuation == null) {
                @Suppress("UNCHECKED_CAST")
                return result.getOrThrow() as R
            } else {
                // Uninitialized means no result is waiting, so the block is due to run again with
                // value and the most recently recorded continuation.
                if (Uninitialized == result) {
                    // Run the block until it suspends or returns a value
                    @Suppress("UNCHECKED_CAST")
                    val r = try {
                        (block as Function3<SequenceScope<T, R>, T, Continuation<Any?>, Any?>)
                            .invoke(this, value, continuation)
                    } catch (e: Throwable) {
                        // A thrown exception goes to the waiting caller like a result; if it
                        // reaches this object, getOrThrow rethrows it from runLoop.
                        continuation.resumeWith(Result.failure(e))
                        continue
                    }
                    if (r !== COROUTINE_SUSPENDED) continuation.resumeWith(Result.success(r))
                } else {
                    state = Uninitialized
                    continuation.resumeWith(result)
                }
            }
        }
    }
}
