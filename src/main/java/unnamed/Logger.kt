package unnamed

import android.util.Log

/**
 * The app's log: messages and errors go to android.util.Log under the given tag ("AnimeTV" for
 * errors).
 */
object Logger {
    private const val TAG = "AnimeTV"

    fun log(tag: String, message: String?) {
        Log.i(tag, message ?: "null")
    }

    fun log(e: Throwable) = logError(e)

    fun d(tag: String, message: String?) {
        Log.d(tag, message ?: "null")
    }

    fun debug(tag: String, message: String?) = d(tag, message)

    fun logMessage(tag: String, message: String?) = log(tag, message)

    fun logError(e: Throwable) {
        Log.e(TAG, e.message ?: e.javaClass.name, e)
    }

    fun e(e: Throwable) = logError(e)

    fun error(e: Throwable) = logError(e)

    fun logException(e: Throwable) = logError(e)

    fun report(e: Throwable) = logError(e)
}
