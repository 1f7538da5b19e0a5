/*
 * Holds the canonical class names of PrimaryComponent and SecondaryComponent.
 */
package unnamed

internal object ClassNameRegistry {
    val primaryComponentName = PrimaryComponent::class.java.canonicalName as String
    val secondaryComponentName = SecondaryComponent::class.java.canonicalName as String
}
