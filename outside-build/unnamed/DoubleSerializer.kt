/*
 * Serializes Double as a primitive DOUBLE, passing values straight to the encoder and from the
 * decoder.
 */
package unnamed

object DoubleSerializer : KSerializer<Double> {
  override fun deserialize(decoder: Decoder): Double = decoder.decodeDouble()
  override val descriptor: SerialDescriptor =
    PrimitiveDescriptor("kotlin.Double", PrimitiveKind.DOUBLE)
  override fun serialize(encoder: StructuredEncoder, value: Double) = encoder.encodeDouble(value)
}
