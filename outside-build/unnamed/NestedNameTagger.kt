/*
 * Builds each element's tag by passing the current parent tag, or an empty string at the top
 * level, and the element's name to the subclass's joinNames.
 */
package unnamed

abstract class NestedNameTagger : TaggedEncoder<String>() {

    final override fun getTag(descriptor: SerialDescriptor, index: Int): String = composeNestedName(getElementName(descriptor, index))

    open fun getElementName(descriptor: SerialDescriptor, index: Int): String = descriptor.getElementName(index)

    fun composeNestedName(nestedName: String): String {
        val current = currentTagOrNull
        return joinNames(current ?: "", nestedName)
    }

    abstract fun joinNames(parentName: String, childName: String): String
}
