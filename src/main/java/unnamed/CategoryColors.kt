/*
 * Holds a fixed six-colour palette that is handed out in rotation, at random, or as its first
 * entry.
 */
package unnamed

import java.util.Random
import xyz.bralenix.animetv.model.ColorCategory

/** Background and text colours for category chips. */
object CategoryColors {
    private val palette = listOf(
        ColorCategory(0xFF1E88E5.toInt(), 0xFFFFFFFF.toInt()),
        ColorCategory(0xFF43A047.toInt(), 0xFFFFFFFF.toInt()),
        ColorCategory(0xFFE53935.toInt(), 0xFFFFFFFF.toInt()),
        ColorCategory(0xFF8E24AA.toInt(), 0xFFFFFFFF.toInt()),
        ColorCategory(0xFFFB8C00.toInt(), 0xFF000000.toInt()),
        ColorCategory(0xFFFDD835.toInt(), 0xFF000000.toInt())
    )
    private var next = 0
    private val random = Random()

    fun defaultColor(): ColorCategory = palette[0]

    // The palette's colours in turn.
    @Synchronized
    fun nextColor(): ColorCategory {
        // Synchronized so that concurrent callers each get their own step; after the sixth colour
        // the index wraps, e.g. next 5 returns palette[5] and sets next to (5 + 1) % 6 = 0.
        val color = palette[next]
        next = (next + 1) % palette.size
        return color
    }

    fun pickColor(): ColorCategory = palette[random.nextInt(palette.size)]
}
