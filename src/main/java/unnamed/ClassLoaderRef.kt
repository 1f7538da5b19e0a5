package unnamed

import java.lang.ref.WeakReference

/**
 * Holds a class loader through a weak reference; two refs are equal when they reference the same
 * loader, and the hash code is the loader's identity hash code.
 */
class ClassLoaderRef(classLoader: ClassLoader) {
    private val loaderRef: WeakReference<ClassLoader>

    private val identityHash: Int

    /**
     * Holds a strong reference until set to null, which keeps the weak reference from being
     * cleared.
     */
    var loader: ClassLoader? = null
        set(c) {
            field = c
        }

    init {
        loaderRef = WeakReference(classLoader)
        // The identity hash is taken now, so hashCode stays the same after the loader is gone.
        identityHash = System.identityHashCode(classLoader)
        this.loader = classLoader
    }

    override fun equals(other: Any?): Boolean {
        // Compares the current referents by identity; once both are cleared, the two refs compare
        // equal.
        return other is ClassLoaderRef && loaderRef.get() === other.loaderRef.get()
    }

    override fun hashCode(): Int {
        return identityHash
    }

    override fun toString(): String {
        val loader = loaderRef.get()
        return if (null != loader) loader.toString() else "<null>"
    }
}
