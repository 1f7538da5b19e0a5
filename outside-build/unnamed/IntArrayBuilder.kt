package unnamed

/**
 * Growable int buffer. Appends write at index size and grow the backing array when needed, and
 * toArray copies only the filled prefix.
 */
internal class IntArrayBuilder(bufferWithData: IntArray) : PrimitiveArrayBuilder<IntArray>() {
    @JvmField
    var data: IntArray = bufferWithData

    override var size: Int = bufferWithData.size
        set(value) {
            field = value
        }

    init {
        // An empty starting buffer grows to 10 slots here, while size stays at the original
        // length.
        ensureCapacity(10)
    }

    override fun ensureCapacity(requiredCapacity: Int) {
        if (data.size < requiredCapacity) {
            // Growth at least doubles the array: a 10-slot array that needs 11 becomes 20 slots,
            // which keeps appends amortized constant time.
            data = data.copyOf(MathUtils.max(requiredCapacity, data.size * 2))
        }
    }

    fun append(c: Int) {
        ensureCapacity()
        data[size++] = c
    }

    override fun toArray() = data.copyOf(size)
}
