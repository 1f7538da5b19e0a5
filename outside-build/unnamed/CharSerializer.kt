/*
 * Char serializer with descriptor kotlin.Char that hands values to encoder.x and reads them back
 * with decoder.t.
 */
package unnamed

object dt : ok1<Char> {
    public override val descriptor: d53 =
        lr2("kotlin.Char", kr2.c)
    public override fun deserialize(decoder: v50): Char = decoder.t()
    public override fun serialize(encoder: pi0, value: Char): Unit =
        encoder.x(value)
}
