/*
 * Abstract Map base with a static toEntryString helper exposed to Java.
 */
package unnamed

public abstract class BaseMap<K, V> : Map<K, V> {

  companion object {
    @JvmStatic
    fun toEntryString(baseMap: BaseMap<*, *>, entry: Map.Entry<*, *>): String {
      throw NullPointerException()
    }
  }

}
