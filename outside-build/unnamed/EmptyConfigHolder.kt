/*
 * Exposes one shared module value, built by passing five results of the same call to a polymorphic
 * module constructor.
 */
package unnamed

val emptyConfig: SerialModule = PolymorphicSerializersModule(
    kotlin.collections.b.i(),
    kotlin.collections.b.i(),
    kotlin.collections.b.i(),
    kotlin.collections.b.i(),
    kotlin.collections.b.i()
)
