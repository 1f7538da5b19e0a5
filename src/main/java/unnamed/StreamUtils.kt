/*
 * Reads a whole InputStream into one String, giving an empty string for empty input.
 */
@file:JvmName("StreamUtils")

package unnamed

import java.io.InputStream
import java.util.Scanner

fun InputStream.readText(): String {
    val s = Scanner(this).useDelimiter("\\A")
    return if (s.hasNext()) s.next() else ""
}
