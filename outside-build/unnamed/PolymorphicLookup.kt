/*
 * Finds the concrete serializer for a polymorphic base, for encoding from a value and for decoding
 * from a class name. When the lookup on the base finds nothing, the result is a thrown error that
 * names the subtype and the base class.
 */
package unnamed

import kotlin.reflect.KClass

@Suppress("FINAL_UPPER_BOUND", "UNCHECKED_CAST")
@PublishedApi
internal fun <T : Any> PolymorphicSerializerBase<T>.findPolymorphicEncoder(encoder: StructuredEncoder, value: T): SerializationStrategy<T> =
    findEncoder(encoder, value) ?: throwSubtypeNotRegistered(value::class as KClass<out T>, baseClass)

/**
 * klassName may be null, and it is passed unchanged to both the lookup and the error.
 */
@PublishedApi
internal fun <T : Any> PolymorphicSerializerBase<T>.findPolymorphicDecoder(
    decoder: Decoder,
    klassName: String?
): DeserializationStrategy<out T> =
    findDecoder(decoder, klassName) ?: throwSubtypeNotRegistered(klassName, baseClass)
