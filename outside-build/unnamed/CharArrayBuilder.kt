/*
 * Collects characters in a growable array that starts out holding every character of the given
 * array. Each append writes at the logical size and then advances it. When the array is too small,
 * it grows to the larger of the required size and double its current length.
 */
package unnamed

internal class CharArrayBuilder(bufferWithData: CharArray) : PrimitiveArrayBuilder<CharArray>() {
    private var buffer: CharArray = bufferWithData
    private var size: Int = bufferWithData.size // logical size == position for writing

    init {
        @Suppress("INVISIBLE_MEMBER")
        ensureCapacity(10)
    }

    override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity) {
            // For example, a 4-slot buffer asked for 10 grows to 10, because doubling gives only
            // 8.
            buffer = buffer.copyOf(requiredCapacity.coerceAtLeast(buffer.size * 2))
        }
    }

    override fun size(): Int = size

    fun append(c: Char) {
        ensureCapacity()
        buffer[size()] = c
        size += 1
    }

    override fun toCharArray(): CharArray =
        buffer.copyOf(size())
}
