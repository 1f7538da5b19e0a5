/*
 * Two singleton markers whose toString and hashCode both come from their simple class name.
 */
package unnamed

internal sealed class NamedObject {
    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = this::class.simpleName!!

    object Pending: NamedObject()
    object Completed : NamedObject()
}
