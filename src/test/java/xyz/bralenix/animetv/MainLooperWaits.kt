package xyz.bralenix.animetv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [value] gives something, for up to [millis]; then fails with "no [what]". */
fun <T> waitFor(what: String, millis: Long = 20_000, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no $what")
}

fun waitUntil(what: String, millis: Long = 20_000, done: () -> Boolean) {
    waitFor(what, millis) { true.takeIf { done() } }
}

/** What [activity] started, once the background work behind it has come back to the main looper. */
fun startedFrom(activity: Activity): Intent =
    waitFor("activity started from ${activity.javaClass.simpleName}", 30_000) { shadowOf(activity).nextStartedActivity }

/** Runs the main looper for [millis], so that work still under way lands now. */
fun settle(millis: Long) = repeat((millis / 20).toInt()) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
}
