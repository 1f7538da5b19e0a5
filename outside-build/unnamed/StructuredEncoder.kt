/*
 * Defines what a serializer calls to write values: primitives, enums, nulls, inline values and
 * nested structures. encodeSerializableValue hands control to the serializer. The serializer then
 * calls back into these methods, or opens a CompositeEncoder through beginStructure or
 * beginCollection for each nested structure.
 */
package unnamed

import java.io.IOException

/**
 * Encoder of primitive values, nullable values and structures described by a [SerialDescriptor].
 */
public interface StructuredEncoder {

    public val serializersModule: PolymorphicSerializersModule

    public fun encodeNull()

    public fun encodeBoolean(value: Boolean)

    public fun encodeByte(value: Byte)

    public fun encodeShort(value: Short)

    public fun encodeInt(value: Int)

    public fun encodeLong(value: Long)

    public fun encodeFloat(value: Float)

    public fun encodeDouble(value: Double)

    public fun encodeChar(value: Char)

    public fun encodeString(value: String)

    public fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int)

    /**
     * By default nothing is written, so a present nullable value looks the same as a non-null one
     * unless a format overrides this.
     */
    public fun encodeNotNullMark(): Unit = Unit

    @Throws(IOException::class)
    public fun <T> encodeSerializableValue(serializer: SerializationStrategy<in T>, value: T): Unit =
        serializer.serialize(this, value)

    /**
     * A nullable serializer encodes the value itself; otherwise a null or a not-null mark is written first.
     */
    @Throws(IOException::class)
    public fun <T : Any> encodeNullableSerializableValue(serializer: SerializationStrategy<in T?>, value: T?) {
        if (serializer.descriptor.isNullable) {
            encodeSerializableValue(serializer, value)
            return
        }

        if (value == null)
            encodeNull()
        else {
            encodeNotNullMark()
            // With the default encodeNotNullMark, this path writes exactly what
            // encodeSerializableValue alone would write.
            encodeSerializableValue(serializer, value)
        }
    }

    public fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder

    /**
     * By default collectionSize is ignored and the collection opens like any other structure; a
     * format that needs the size up front must override this.
     */
    public fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder = beginStructure(descriptor)

    public fun encodeInline(descriptor: SerialDescriptor): StructuredEncoder
}
