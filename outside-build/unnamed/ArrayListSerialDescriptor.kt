/*
 * Gives list-like descriptors built on elementDesc the fixed serial name of ArrayList.
 */
package unnamed

class ArrayListSerialDescriptor(elementDesc: SerialDescriptor) :
        ListLikeDescriptor(elementDesc) {
    override val serialName: String
        get() = "kotlin.collections.ArrayList"
}
