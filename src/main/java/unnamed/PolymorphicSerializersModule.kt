/*
 * Defines the lookup contract for a serializers module. Contextual serializers are found by class
 * and type-argument serializers. Polymorphic serializers are chosen by base class plus either the
 * runtime value, for encoding, or the serialized class name, for decoding. dumpTo replays the
 * module's registrations into a collector.
 */
package unnamed

import kotlin.reflect.KClass
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModuleCollector

public abstract class PolymorphicSerializersModule {
    internal abstract fun dumpTo(collector: SerializersModuleCollector)
    internal abstract fun <T : Any> getContextual(kClass: KClass<T>, typeArgumentsSerializers: List<KSerializer<*>> = emptyList()): KSerializer<T>?
    internal abstract fun <Base : Any> getPolymorphic(
        baseClass: KClass<in Base>, value: Base
    ): SerializationStrategy<Base>?

    internal abstract fun <Base : Any> getPolymorphic(
        baseClass: KClass<in Base>, serializedClassName: String?
    ): DeserializationStrategy<out Base>?
}
