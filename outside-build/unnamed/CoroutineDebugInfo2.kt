/*
 * Holds stack-trace constants: an artificial frame and two class names that are resolved when the
 * companion loads. If either lookup throws, it falls back to a fixed string, so initialization
 * does not fail here.
 */
package unnamed

class CoroutineDebugInfo2 {

    companion object {
        @JvmField
        val artificialFrame: StackTraceElement = StackFrameFactory().createFrame()

        @JvmField
        val baseContinuationClassName: String? = try {
            Class.forName("kotlin.coroutines.jvm.internal.BaseContinuationImpl").canonicalName
        } catch (e: Throwable) {
            "kotlin.coroutines.jvm.internal.BaseContinuationImpl"
        }

        @JvmField
        val recoveryClassName: String? = try {
            CoroutineDebugInfo2::class.java.canonicalName
        } catch (e: Throwable) {
            "kotlinx.coroutines.internal.StackTraceRecoveryKt"
        }

        // Stack traces are not recovered; the exception is returned unchanged.
        @JvmStatic
        fun <E: Throwable> recoverException(exception: E): E {
            return exception
        }
    }
}
