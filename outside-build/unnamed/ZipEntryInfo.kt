/*
 * Holds metadata for one archive entry. Numeric fields default to -1 and lastModifiedAtMillis to
 * null when not supplied, and children starts as an empty, growable list of paths.
 */
package unnamed

class ZipEntryInfo(
    val canonicalPath: EntryPath,
    val isDirectory: Boolean = false,
    val comment: String = "",
    val crc: Long = -1,
    val compressedSize: Long = -1,
    val size: Long = -1,
    val compressionMethod: Int = -1,
    val lastModifiedAtMillis: Long? = null,
    val offset: Long = -1,
    ) {
    val children: MutableList<EntryPath> = ArrayList()
}
