package unnamed

object ListHelpers {
    /** A fixed-size list over the array's elements, in order. */
    @JvmStatic
    fun <T> listOf(elements: Array<out T>): List<T> = elements.asList()
}
