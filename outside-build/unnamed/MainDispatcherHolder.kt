/*
 * Creates the main-thread HandlerContext once, when the object initialises, backed by an
 * asynchronous Handler when one can be built. createHandler tries Handler.createAsync through
 * reflection on API 28 and above, and the hidden (Looper, Callback, Boolean) constructor below
 * that. A plain Handler is the last resort.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.android.HandlerContext

object MainDispatcherHolder {
    /**
     * Any Throwable during construction, such as a reflection failure, leaves mainContext null
     * instead of failing the object's initialisation.
     */
    val mainContext = try {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    } catch (e: Throwable) {
        null
    }

    @Volatile
    private var choreographer: Choreographer? = null

    @VisibleForTesting
    fun createHandler(looper: Looper, async: Boolean) = when {
        async -> when {
            Build.VERSION.SDK_INT >= 28 -> Handler::class.java.getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                ).invoke(null, looper) as Handler
            else -> try {
                Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    ).newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // Hidden constructor absent. Fall back to a plain Handler.
                Handler(looper)
            }
        }
        else -> Handler(looper)
    }
}
