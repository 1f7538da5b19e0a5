package unnamed

import java.io.IOException

/**
 * A format that encodes values to strings and decodes them from strings.
 */
interface ValueFormat : DataFormat {

    /**
     * Encodes [value] to a string using [serializer].
     */
    @Throws(IOException::class)
    fun <T> encodeValue(serializer: ValueSerializer<T>, value: T): String

    /**
     * Decodes a value from [string] using [deserializer].
     */
    fun <T> decodeValue(deserializer: ValueDeserializer<T>, string: String): T
}
