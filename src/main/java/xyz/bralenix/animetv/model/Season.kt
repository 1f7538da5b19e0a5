/*
 * Holds one season that Gson reads from the single-letter JSON keys a, b and c, mapped in order to
 * id, title and active. It passes between components as a Parcelable and has value-based equals,
 * hashCode and toString.
 */
package xyz.bralenix.animetv.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Season(
        @SerializedName("a") var id: String,
        @SerializedName("b") var title: String,
        @SerializedName("c") var active: Boolean
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return (this === other) ||
                (other is Season &&
                        this.id == other.id &&
                        this.title == other.title &&
                        this.active == other.active)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        // Counts active as 1 or 0, the same encoding writeToParcel uses for it.
        result = 31 * result + (if (active) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "Season(id=$id, title=$title, active=$active)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(id)
            writeString(title)
            writeInt(if (active) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Season> = object : Parcelable.Creator<Season> {
            // Reads id and title in write order, then turns the stored int back into a Boolean, so
            // any non-zero value means active.
            override fun createFromParcel(source: Parcel): Season =
                Season(source.readString()!!, source.readString()!!, source.readInt() != 0)
            override fun newArray(size: Int): Array<Season?> = arrayOfNulls(size)
        }
    }
}
