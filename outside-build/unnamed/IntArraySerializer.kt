/*
 * Serializes IntArray as a primitive collection of Int elements. Decoding appends each element to
 * an IntArrayBuilder, and encoding writes the first size elements in index order.
 */
package unnamed

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.IntArrayBuilder
import kotlinx.serialization.internal.PrimitiveArraySerializer

object IntArraySerializer : PrimitiveArraySerializer<Int, IntArray, IntArrayBuilder>(Int.serializer()) {
    override fun IntArray.collectionSize(): Int {
        return size
    }

    override fun empty(): IntArray {
        return IntArray(0)
    }

    override fun readElement(decoder: CompositeDecoder, index: Int, builder: IntArrayBuilder, checkIndex: Boolean) {
        // Each decoded Int is appended at the builder's end, so index only tells the decoder which
        // element to read.
        builder.append(decoder.decodeIntElement(descriptor, index))
    }

    override fun IntArray.toBuilder(): IntArrayBuilder {
        return IntArrayBuilder(this)
    }

    override fun writeContent(encoder: CompositeEncoder, content: IntArray, size: Int) {
        // Writes only indices 0 until size, so a size smaller than the array leaves the tail out.
        for (index in 0 until size) {
            encoder.encodeIntElement(descriptor, index, content[index])
        }
    }
}
