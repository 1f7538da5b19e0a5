/*
 * Produces a KSerializer from the serializers of a type's arguments. Fixed ignores them and
 * returns its stored serializer, while Computed passes them to its factory. Fixed instances
 * compare equal by serializer, but Computed does not override equals, so it keeps identity
 * equality.
 */
package unnamed

import kotlinx.serialization.KSerializer

internal sealed class SerializerResolver {
    class Fixed(val serializer: KSerializer<*>): SerializerResolver() {
        override fun createSerializer(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*> {
            return serializer
        }

        override fun equals(other: Any?): Boolean = other is Fixed && other.serializer == serializer

        override fun hashCode(): Int = serializer.hashCode()
    }

    class Computed(val factory: (List<KSerializer<*>>) -> KSerializer<*>): SerializerResolver() {
        override fun createSerializer(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*> {
            return factory(typeArgumentsSerializers)
        }
    }

    abstract fun createSerializer(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*>
}
