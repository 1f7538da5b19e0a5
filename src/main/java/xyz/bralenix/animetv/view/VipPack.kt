/*
 * Holds one VIP pack entry read from config and lets it be written into and rebuilt from an
 * Android Parcel. equals, hashCode and toString cover all seven string fields, the way a data
 * class would. writeToParcel and CREATOR.createFromParcel must list the fields in the same order,
 * because a Parcel is read back by position.
 */
package xyz.bralenix.animetv.view

import android.os.Parcel
import android.os.Parcelable

internal class VipPack(val id: String, val title: String, val price: String, val discount: String,
                       val type: String, val alert: String, val icon: String) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VipPack) return false
        if (id != other.id) return false
        if (title != other.title) return false
        if (price != other.price) return false
        if (discount != other.discount) return false
        if (type != other.type) return false
        if (alert != other.alert) return false
        if (icon != other.icon) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the fields with the multiplier 31 in the same order equals compares them, so
        // equal packs get equal hashes.
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + discount.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + alert.hashCode()
        result = 31 * result + icon.hashCode()
        return result
    }

    override fun toString(): String {
        return "VipPack(id=$id, title=$title, price=$price, discount=$discount, type=$type, alert=$alert, icon=$icon)"
    }

    override fun describeContents(): Int {
        // Returns 0 because the pack writes only strings and no file descriptors.
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(title)
        out.writeString(price)
        out.writeString(discount)
        out.writeString(type)
        out.writeString(alert)
        out.writeString(icon)
    }

    companion object CREATOR : Parcelable.Creator<VipPack> {
        override fun createFromParcel(parcel: Parcel): VipPack {
            // Reads the fields in writeToParcel's order. Each !! throws if a null string comes
            // back; writeToParcel writes only non-null fields.
            return VipPack(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<VipPack?> {
            return arrayOfNulls(size)
        }
    }
}
