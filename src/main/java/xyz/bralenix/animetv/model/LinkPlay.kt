/*
 * Describes one playable stream: its URL, label, quality, format flags and the headers and
 * subtitle details needed to request it. updateFileSize sends a HEAD request through
 * fetchContentLength and stores the size in megabytes. Parceling is field by field in declaration
 * order, ending with the optional header map.
 */
package xyz.bralenix.animetv.model

import android.os.Parcel
import android.os.Parcelable

import java.net.HttpURLConnection
import java.net.URL

import unnamed.Logger

data class LinkPlay(
    val link: String,
    val label: String,
    val quality: Int = 720,
    val isHls: Boolean = false,
    var fileSize: Int = 0,
    //Header
    var cookie: String = "",
    var referer: String = "",
    val isEmbed: Boolean = false,
    var range: String = "",
    //Extra subtitle
    var subtitle:String = "",
    var origin: String = "",
    var subtitleType: String = "",
    val userAgent: String = "",
    val type: String = "mp4",
    val needUserAgent: Boolean = true,
    val customHeaders: Map<String, String>? = null,
    ) : Parcelable {

    /**
     * Booleans travel as ints, where nonzero means true, and a null in any `!!` string slot
     * throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        readNullableMap(parcel),
    ) {
    }

    // File size is stored in megabytes
    fun updateFileSize() {
        // The prefix check accepts https too, and any other link keeps its current fileSize.
        if (link.startsWith("http")) {
            val length = fetchContentLength()
            // contentLength is -1 when the length is unknown or too large for an Int, and then the
            // old value stays. Integer division truncates, so 5,000,000 bytes gives 4 and anything
            // under 1 MB gives 0.
            if (length > 0) {
                fileSize = length / 1048576
            }
            Logger.log("fileSize", label)
        }
    }

    /**
     * This is blocking network I/O, so it must not run on the main thread. Only Referer, Origin
     * and User-Agent are sent, and only when non-empty.
     */
    fun fetchContentLength(): Int {
        val url = URL(link)
        val conn = url.openConnection() as HttpURLConnection
        if (referer.isNotEmpty()) {
            conn.addRequestProperty("Referer", referer)
        }
        if (origin.isNotEmpty()) {
            conn.addRequestProperty("Origin", origin)
        }
        if (userAgent.isNotEmpty()) {
            conn.addRequestProperty("User-Agent", userAgent)
        }
        try {
            conn.requestMethod = "HEAD"
            conn.connect()
            return conn.contentLength
        } finally {
            conn.disconnect()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(link)
        parcel.writeString(label)
        parcel.writeInt(quality)
        parcel.writeInt(if (isHls) 1 else 0)
        parcel.writeInt(fileSize)
        parcel.writeString(cookie)
        parcel.writeString(referer)
        parcel.writeInt(if (isEmbed) 1 else 0)
        parcel.writeString(range)
        parcel.writeString(subtitle)
        parcel.writeString(origin)
        parcel.writeString(subtitleType)
        parcel.writeString(userAgent)
        parcel.writeString(type)
        parcel.writeInt(if (needUserAgent) 1 else 0)
        customHeaders.writeNullableMap(parcel)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LinkPlay> = object : Parcelable.Creator<LinkPlay> {
            override fun createFromParcel(parcel: Parcel): LinkPlay {
                return LinkPlay(parcel)
            }

            override fun newArray(size: Int): Array<LinkPlay?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * Flag 0 means null. Otherwise a size and that many key/value pairs follow, and
         * LinkedHashMap keeps their written order.
         */
        fun readNullableMap(parcel: Parcel): LinkedHashMap<String, String>? {
            val isNull = parcel.readInt() == 0
            if (isNull) return null
            val size = parcel.readInt()
            return LinkedHashMap<String, String>(size).apply {
                repeat (size) {
                    put(parcel.readString()!!, parcel.readString()!!)
                }
            }
        }
        fun Map<String, String>?.writeNullableMap(parcel: Parcel) {
            if (this == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                // The reader needs the count before any entry to know how many pairs to read.
                parcel.writeInt(this.size)
                for (entry in this) {
                    parcel.writeString(entry.key)
                    parcel.writeString(entry.value)
                }
            }
        }
    }
}
