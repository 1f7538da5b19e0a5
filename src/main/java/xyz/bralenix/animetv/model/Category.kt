/*
 * Describes a category tied to one anime source, with its colors, and lets it be passed in a
 * Parcel. Fields are written as id, title, the two color ints and the source's enum name. The
 * parcel constructor reads them back in exactly that order.
 */
package xyz.bralenix.animetv.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("a")
    val id: String,
    @SerializedName("b")
    val title: String,
    @SerializedName("c")
    val color: ColorCategory,
    @SerializedName("d")
    val animeSource: AnimeSource
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!, parcel.readString()!!, ColorCategory.CREATOR.createFromParcel(parcel), AnimeSource.valueOf(parcel.readString()!!) ) {

    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        color.writeToParcel(parcel, flags)
        parcel.writeString(animeSource.name)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {
            override fun createFromParcel(parcel: Parcel): Category {
                return Category(parcel)
            }

            override fun newArray(size: Int): Array<Category?> {
                return arrayOfNulls(size)
            }
        }
    }
}
