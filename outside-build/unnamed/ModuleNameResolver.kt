/*
 * Looks up the name of the Java module that a continuation's class belongs to, using reflection so
 * the code does not depend on the module API at compile time. The three Method handles are
 * resolved once and kept in cache. If any lookup throws, the UNAVAILABLE marker is cached instead,
 * and every later call returns null.
 */
package unnamed

import java.lang.reflect.Method
import kotlin.coroutines.jvm.internal.BaseContinuationImpl

internal object ModuleNameResolver {

    class ModuleMethods(
        val getModuleMethod: Method?,
        val getDescriptorMethod: Method?,
        val nameMethod: Method?
    )

    val UNAVAILABLE = ModuleMethods(null, null, null)
    var cache: ModuleMethods? = null

    fun lookupModuleMethods(base: BaseContinuationImpl): ModuleMethods {
        return try {
            val getModule = Class::class.java.getDeclaredMethod("getModule")
            val getDescriptor = base.javaClass.getClassLoader()!!
                .loadClass("java.lang.Module")
                .getDeclaredMethod("getDescriptor")
            val name = base.javaClass.getClassLoader()!!
                .loadClass("java.lang.module.ModuleDescriptor")
                .getDeclaredMethod("name")
            ModuleMethods(getModule, getDescriptor, name).also { cache = it }
        } catch (e: Exception) {
            UNAVAILABLE.also { cache = it }
        }
    }

    fun getModuleName(base: BaseContinuationImpl): String? {
        val methods = cache ?: lookupModuleMethods(base)
        // The check is by identity, and a ModuleMethods built from a successful lookup is never
        // the UNAVAILABLE instance.
        if (methods === UNAVAILABLE) return null

        val module = methods.getModuleMethod?.invoke(base.javaClass) ?: return null
        // A class in an unnamed module has no descriptor, so null here means the module has no
        // name.
        val descriptor = methods.getDescriptorMethod?.invoke(module) ?: return null
        return methods.nameMethod?.invoke(descriptor) as? String
    }
}
