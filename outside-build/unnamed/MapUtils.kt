package unnamed

import java.util.NoSuchElementException

public fun <K, V> Map<out K, V>.getOrThrow(key:K): V {
    // maps that carry a default value answer through it
    if (this is bt1) return g(key)
    val value = get(key)
    // containsKey tells a key mapped to null, which returns null, from an absent key.
    if (value == null && !containsKey(key))
        throw NoSuchElementException("Key ${key} is missing in the map.")
    return value as V
}
