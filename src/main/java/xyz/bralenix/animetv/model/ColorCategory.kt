/*
 * Holds a background and a text color as ints and writes them to a Parcel as two ints, background
 * first. Category embeds it by calling writeToParcel and CREATOR directly, so the pair sits inline
 * inside the Category parcel.
 */
package xyz.bralenix.animetv.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ColorCategory (
    @SerializedName("a")
    val bgColor: Int,
    @SerializedName("b")
    val textColor: Int
) : Parcelable {

    /**
     * Reads in write order, and swapping these would silently exchange the two colors.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(bgColor)
        parcel.writeInt(textColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorCategory> = object : Parcelable.Creator<ColorCategory> {
            override fun createFromParcel(parcel: Parcel): ColorCategory {
                return ColorCategory(parcel)
            }

            override fun newArray(size: Int): Array<ColorCategory?> {
                return arrayOfNulls(size)
            }
        }
    }
}
