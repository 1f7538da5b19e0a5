/*
 * Describes a type parameter by its name, variance and upper bound types.
 */
package unnamed

import kotlin.reflect.KVariance

public sealed interface TypeParameterDescriptor : Classifier {
    public val name: String
    public val variance: KVariance
    public val upperBounds: List<KTypeDescriptor>
}
