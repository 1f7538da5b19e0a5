/*
 * Returns EmptyConfigHolder.getEmptyConfig() as the default PolymorphicSerializersModule.
 */
package unnamed

fun getDefaultFactory(): PolymorphicSerializersModule =
    EmptyConfigHolder.getEmptyConfig()
