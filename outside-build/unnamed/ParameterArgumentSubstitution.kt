/*
 * Maps type parameters to type arguments by position. getProjection resolves a type whose
 * constructor is declared by a TypeParameterDescriptor through that parameter's index and returns
 * the argument stored at the same index, or null when the key is not such a parameter.
 */
package unnamed

class ParameterArgumentSubstitution : TypeSubstitution {
    val parameters: Array<TypeParameterDescriptor>
    val arguments: Array<TypeProjection>

    private val approximate: Boolean

    constructor(
        parameters: Array<TypeParameterDescriptor>,
        arguments: Array<TypeProjection>,
        approximate: Boolean = false
    ) {
        this.parameters = parameters
        this.arguments = arguments
        this.approximate = approximate
    }

    constructor(
        parameters: List<TypeParameterDescriptor>,
        argumentsList: List<TypeProjection>
    ) : this(parameters.toTypedArray(), argumentsList.toTypedArray(), false)

    override fun isApproximate(): Boolean {
        return approximate
    }

    override fun getProjection(key: KotlinType): TypeProjection? {
        val sourceParameter = key.constructor.declarationDescriptor as? TypeParameterDescriptor ?: return null

        val index = sourceParameter.index
        // Matching the index alone is not enough: the parameter in that slot must also have the
        // same type constructor, so a parameter from another declaration that shares the index
        // gives null. Any index below parameters.size is also read from arguments, so arguments
        // must be at least as long as parameters.
        return if (index < parameters.size && parameters[index].typeConstructor == sourceParameter.typeConstructor) {
            arguments[index]
        } else {
            null
        }
    }

    override fun isEmpty(): Boolean {
        // Emptiness depends on arguments only, even when parameters is non-empty.
        return arguments.size == 0
    }
}
