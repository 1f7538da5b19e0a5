/*
 * Runs the app's launch as a device would. It builds Splash, takes the activity Splash starts, and
 * builds that with the same intent. It then waits until some RecyclerView on screen has items, and
 * dumps the screen two ways: the visible views that have an id or text go to screen.txt, and a
 * 1080x1920 rendering goes to screen.png. main starts the stub internet before running this class
 * under JUnitCore, then exits with 0 or 1. Native graphics mode is what makes the drawing produce
 * real pixels.
 */
package xyz.bralenix.animetv.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.internet.StubInternet
import xyz.bralenix.animetv.view.Splash
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start outside a device: Robolectric hosts it, Android's way, from the launcher activity (Splash) with the stub
 * internet running; once the main screen shows its home list, what the screen shows is written as text and as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // The local waitFor returns null on timeout instead of throwing, so the error here names
        // the splash.
        val next = waitFor { shadowOf(splash).nextStartedActivity } ?: error("the splash screen opened nothing")
        // The next screen's class is loaded from the component Splash chose, and Splash's intent
        // is passed on so its extras reach it.
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        // The result is not used: if no list fills within 30 seconds, the screen is dumped as it
        // stands.
        waitFor { lists(main.window.decorView).firstOrNull { (it.adapter?.itemCount ?: 0) > 0 } }
        val root = main.window.decorView
        val text = StringBuilder("screen: ${main.javaClass.name}\n")
        describe(root, 0, text)
        // The output folder comes from the app.screen.dir system property, defaulting to
        // target/app-screen, and is created if missing.
        val folder = File(System.getProperty("app.screen.dir", "target/app-screen")).apply { mkdirs() }
        File(folder, "screen.txt").writeText(text.toString())
        // Measures and lays out the decor view at exactly 1080x1920, so it fills the bitmap of the
        // same size that is drawn next.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(folder, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print(text)
        println("written to ${folder.absolutePath}")
    }

    /**
     * Idles the main looper every 50 ms for up to 30 seconds. Returns the first non-null value, or
     * null on timeout.
     */
    private fun <T> waitFor(get: () -> T?): T? {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Depth-first search for every RecyclerView in the tree. It does not look inside a
     * RecyclerView's own children.
     */
    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A hidden view returns before recursing, so its whole subtree is left out. A line is written
     * only for a view with a resource name or non-blank text, indented two spaces per depth. Depth
     * still grows through views that write nothing, so indentation shows the true nesting.
     */
    private fun describe(view: View, depth: Int, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        // getResourceEntryName throws for an id with no resource entry, such as a generated one;
        // that case counts as no id.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val words = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        if (id != null || words != null) {
            out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
            id?.let { out.append(" #").append(it) }
            // Newlines become spaces so each view stays on one line.
            words?.let { out.append(" \"").append(it.replace('\n', ' ')).append('"') }
            out.append('\n')
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), depth + 1, out)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            StubInternet.start()
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
