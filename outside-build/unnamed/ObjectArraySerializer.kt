/*
 * Serializes arrays of one element type by treating them as collections. On encoding, elements
 * come from the array's iterator and size. On decoding, they are added to an ArrayList builder,
 * which toResult turns into an array typed by elementClass.
 */
package unnamed

class ObjectArraySerializer<ElementKlass : Any, Element : ElementKlass?>(
    private val elementClass: KClass<ElementKlass>, eSerializer: KSerializer<Element>
) : CollectionLikeSerializer<Element, Array<Element>, ArrayList<Element>>(eSerializer) {
    override val descriptor: SerialDescriptor = hg(eSerializer.descriptor)
    override fun builder(): ArrayList<Element> {
        return ArrayList()
    }

    override fun ArrayList<Element>.builderSize(): Int {
        return size
    }

    override fun ArrayList<Element>.toResult(): Array<Element> {
        return toNativeArrayImpl(elementClass)
    }

    /**
     * Copies the array into a new ArrayList, so later inserts never write into the original array.
     */
    override fun Array<Element>.toBuilder(): ArrayList<Element> {
        return ArrayList(asList())
    }

    override fun ArrayList<Element>.checkCapacity(capacity: Int) {
        ensureCapacity(capacity)
    }

    override fun Array<Element>.collectionIterator(): Iterator<Element> {
        return iterator()
    }

    override fun Array<Element>.collectionSize(): Int {
        return size
    }

    override fun ArrayList<Element>.insert(index: Int, element: Element) {
        add(index, element)
    }
}
