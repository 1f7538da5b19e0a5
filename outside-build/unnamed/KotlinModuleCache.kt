/*
 * Keeps one ModuleData per class loader in a shared concurrent map, holding each value only
 * through a WeakReference so that a collected value is rebuilt on the next lookup. A dead
 * reference is removed with the two-argument remove, so an entry that another thread has already
 * replaced is never dropped.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.safeClassLoader
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

private val moduleCache: ConcurrentMap<ClassLoaderRef, WeakReference<ModuleData>> = ConcurrentHashMap()

fun Class<*>.getOrCreateModule(): ModuleData {
    val loader = safeClassLoader
    val key = ClassLoaderRef(loader)
    var result = moduleCache[key]
    var data: ModuleData?

    if (result != null) {
        data = result.get()
        if (data != null) {
            return data
        }

        moduleCache.remove(key, result)
    }

    data = ModuleData.create(loader)
    try {

        while (true) {
            // Loops until either our reference is stored or a live value from a racing thread is
            // returned.
            result = moduleCache.putIfAbsent(key, WeakReference(data))
            if (result == null) {
                return data
            }

            val cache = result.get()
            if (cache != null) {
                return cache
            }
            moduleCache.remove(key, result)
        }
    } finally {
        key.setLoader(null)
    }
}
