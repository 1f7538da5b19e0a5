/*
 * A sink that accepts chars, strings, raw text and longs.
 */
package unnamed

interface PrimitiveWriter {
    fun writeChar(s: Char)
    fun writeString(key: String)
    fun writeRaw(keyRaw: String)
    fun writeLong(timeMillis: Long)
}
