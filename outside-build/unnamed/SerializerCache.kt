/*
 * Two-level cache: put creates a descriptor's inner map on first use, and getOrPut computes and
 * stores the default whenever get yields null, a stored null included. Key has no equals, so each
 * Key instance is its own slot.
 */
package unnamed

class SerializerCache {
  @PublishedApi internal val cache: MutableMap<TypeDescriptor, MutableMap<Key<*>, Any?>> = createCacheMap(1)

  class Key<T>

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(descriptor: TypeDescriptor, key: Key<T>): T? = cache[descriptor]?.get(key) as? T

  inline fun <reified T> getOrPut(descriptor: TypeDescriptor, key: Key<T>, defaultValue: () -> T): T {
    return get(descriptor, key) ?: defaultValue().also { put(descriptor, key, it) }
  }

  fun <T> put(descriptor: TypeDescriptor, key: Key<T>, value: T) {
    cache.getOrPut(descriptor) { createCacheMap(1) }[key] = value
  }
}
