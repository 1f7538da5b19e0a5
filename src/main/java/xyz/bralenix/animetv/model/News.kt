/*
 * Holds one news item that Gson fills from JSON keys matching the property names, and that can
 * pass between Android components as a Parcelable. equals, hashCode and toString cover all seven
 * fields, so two instances with the same values compare equal and hash alike. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order and with the same types, or an
 * item read back from a Parcel comes out with its fields mixed up.
 */
package xyz.bralenix.animetv.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class News(
        @SerializedName("id")var id: Int,
        @SerializedName("title")var title: String,
        @SerializedName("description")var description:String,
        @SerializedName("views")var views: Int,
        @SerializedName("thumbnail")var thumbnail:String,
        @SerializedName("content")var content: String,
        @SerializedName("published_at")var published_at: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return (this === other) ||
                (other is News &&
                        this.id == other.id &&
                        this.title == other.title &&
                        this.description == other.description &&
                        this.views == other.views &&
                        this.thumbnail == other.thumbnail &&
                        this.content == other.content &&
                        this.published_at == other.published_at)
    }

    /**
     * Folds each field into the hash with multiplier 31, in the same field order that equals uses;
     * Int overflow simply wraps around.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + views
        result = 31 * result + thumbnail.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + published_at.hashCode()
        return result
    }

    override fun toString(): String {
        return "News(id=$id, title=$title, description=$description, views=$views, " +
                "thumbnail=$thumbnail, content=$content, published_at=$published_at)"
    }

    /**
     * The write sequence here (Int, String, String, Int, String, String, String) is exactly the
     * read sequence that createFromParcel relies on.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeInt(id)
            writeString(title)
            writeString(description)
            writeInt(views)
            writeString(thumbnail)
            writeString(content)
            writeString(published_at)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<News> = object : Parcelable.Creator<News> {
            // Reads the fields back in writeToParcel's order; each !! turns a null string read
            // into a NullPointerException instead of building a News with a null field.
            override fun createFromParcel(source: Parcel): News = News(
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!
            )
            override fun newArray(size: Int): Array<News?> = arrayOfNulls(size)
        }
    }
}
