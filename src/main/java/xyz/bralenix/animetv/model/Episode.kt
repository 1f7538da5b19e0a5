/*
 * Models one episode: its id, title, page url, the playable links found for it, and optional extra
 * data and subtitle strings. Gson maps it through the one-letter keys. The Parcelable code writes
 * the links as a count followed by each LinkPlay inline, and the parcel constructor reads them
 * back in the same order.
 */
package xyz.bralenix.animetv.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Episode(
    @SerializedName("a")
    val id:String,
    @SerializedName("b")
    val title: String,
    @SerializedName("c")
    var url: String = "",
    @SerializedName("d")
    var links: List<LinkPlay> = ArrayList(),
    //Additional
    @SerializedName("e")
    val data: String? = null,
    @SerializedName("f")
    val subtitle: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        ArrayList<LinkPlay>().apply {
            // The count tells how many LinkPlay blocks follow, so a count of 2 means two
            // back-to-back LinkPlay records before data.
            val size = parcel.readInt()
            repeat (size) {
                add(LinkPlay.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeInt(links.size)
        links.forEach {
            it.writeToParcel(parcel, flags)
        }
        // data and subtitle may be null, and writeString and readString carry that null through,
        // unlike the three `!!`-read strings.
        parcel.writeString(data)
        parcel.writeString(subtitle)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Episode> = object : Parcelable.Creator<Episode> {
            override fun createFromParcel(parcel: Parcel): Episode {
                return Episode(parcel)
            }

            override fun newArray(size: Int): Array<Episode?> {
                return arrayOfNulls(size)
            }
        }
    }
}
