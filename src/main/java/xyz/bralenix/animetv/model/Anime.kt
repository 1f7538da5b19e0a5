/*
 * Holds one title as it moves between screens: constructor properties, many mutable fields filled
 * later, and alias properties that read and write the same backing fields under other names. The
 * object travels as a Parcelable. writeToParcel and the Parcel constructor must list the values in
 * the same fixed order, and copy() reuses that round trip to build an independent object. The url
 * property falls back to id while it is unset. The init block lets the two nullable constructor
 * parameters override source and status.
 */
package xyz.bralenix.animetv.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One title from any source. The list parsers fill the constructor; the detail parsers fill the
 * rest. The fourth argument marks a single-episode title (a movie, or "1/1"); totalEpisodes is
 * the total-episodes label ("24", "???"), currentEpisode the number of episodes out so far, and
 * status a text shown in their place. animeSource and currentEpisodeStatus are constructor-only
 * spellings of source and status.
 */
class Anime(
    var id: String,
    var title: String,
    var thumbnail: String,
    var isMovie: Boolean,
    var score: String = "",
    var totalEpisodes: String = "",
    var currentEpisode: Int = 0,
    var status: String = "",
    var type: String = "",
    var source: AnimeSource = AnimeSource.ANIMEHAY,
    var year: String = "",
    animeSource: AnimeSource? = null,
    currentEpisodeStatus: String? = null
) : Parcelable {
    /**
     * The lists start empty rather than null. The Parcel constructor replaces all three with the
     * lists it reads.
     */
    var episodes: List<Episode> = ArrayList()
    var categories: List<Category> = ArrayList()
    var relatedAnimes: List<Anime> = ArrayList()
    var description = ""
    var slug = ""
    var views = ""
    var updateInfo = ""
    var trailer = ""
    var votes = ""
    var rating = ""
    var ratingCount = ""
    var nameEng = ""
    var otherName = ""
    var watchUrl = ""
    var filmId = ""
    var postId = ""
    var season = ""
    var country = ""
    var hasNoLastEpisode = false
    /**
     * Marks the season being shown. DetailAnimeActivity.showSeasons sets it on every entry of its
     * season list, true for the one whose link matches the shown title.
     */
    var current = false
    // The bundled list (assets/animehay.data) names it isAvailable.
    @SerializedName(value = "available", alternate = ["isAvailable"])
    var available = true

    // A url of its own (a watch page) when a detail parser sets one, else the id.
    var url: String = ""
        get() = field.ifEmpty { id }

    /**
     * This runs after the properties above are initialised, so a non-null parameter wins. For
     * example, Anime(..., source = ANIMEHAY, animeSource = X) ends with source X, and a null
     * leaves the source argument in place.
     */
    init {
        if (animeSource != null) source = animeSource
        if (currentEpisodeStatus != null) status = currentEpisodeStatus
    }

    // Other names the sources use for the same fields.
    var link: String get() = id; set(value) { id = value }
    var name: String get() = title; set(value) { title = value }
    var thumb: String get() = thumbnail; set(value) { thumbnail = value }
    /**
     * isFinished and isSingle both write isMovie, so setting either one also changes
     * isSingleEpisode.
     */
    var isFinished: Boolean get() = isMovie; set(value) { isMovie = value }
    var isSingle: Boolean get() = isMovie; set(value) { isMovie = value }
    val isSingleEpisode: Boolean get() = isMovie
    /**
     * This shares its name with the constructor parameter, which only reaches init. After
     * construction this alias reads and writes source.
     */
    var animeSource: AnimeSource get() = source; set(value) { source = value }
    var episodeLabel: String get() = totalEpisodes; set(value) { totalEpisodes = value }
    var episodeCount: Int get() = currentEpisode; set(value) { currentEpisode = value }
    var filmDetail: String get() = description; set(value) { description = value }
    var releaseDate: String get() = year; set(value) { year = value }
    var related: List<Anime> get() = relatedAnimes; set(value) { relatedAnimes = value }
    /**
     * flagged and isCurrent both read current, the flag showSeasons sets.
     */
    var flagged: Boolean get() = current; set(value) { current = value }
    val isCurrent: Boolean get() = current
    // The category whose list fetchAnimeInfo shows beside this anime.
    val category: Category? get() = categories.firstOrNull()
    val isAvailable: Boolean get() = available
    var watchLink: String get() = watchUrl; set(value) { watchUrl = value }
    /**
     * watchLink and episodeUrl are two names for watchUrl, so a write through either is seen by
     * both.
     */
    var episodeUrl: String get() = watchUrl; set(value) { watchUrl = value }
    var otherTitle: String get() = otherName; set(value) { otherName = value }
    /**
     * otherTitle and subTitle both map to otherName.
     */
    var subTitle: String get() = otherName; set(value) { otherName = value }
    var altTitle: String get() = nameEng; set(value) { nameEng = value }
    val searchTitle: String get() = title

    /**
     * This is true for a non-empty status, whether it came from the status argument or from
     * currentEpisodeStatus.
     */
    val hasStatus: Boolean get() = status.isNotEmpty()

    /**
     * Reads values in exactly the order writeToParcel writes them. The first eleven go through the
     * primary constructor with the two alias parameters left null, so init changes nothing here.
     * Every read string must be non-null, which holds for parcels written below because every
     * written field is a non-null String.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        AnimeSource.valueOf(parcel.readString()!!),
        parcel.readString()!!
    ) {
        episodes = parcel.createTypedArrayList(Episode.CREATOR)!!
        categories = parcel.createTypedArrayList(Category.CREATOR)!!
        // Related titles are read back with this class's own CREATOR, one nested Anime per entry.
        relatedAnimes = parcel.createTypedArrayList(CREATOR)!!
        // Sixteen strings travel in one array, and the indices match the arrayOf order in
        // writeToParcel. A new text field must be added in both places at the same index.
        val texts = parcel.createStringArray()!!
        description = texts[0]; slug = texts[1]; views = texts[2]; updateInfo = texts[3]
        trailer = texts[4]; votes = texts[5]; rating = texts[6]; ratingCount = texts[7]
        nameEng = texts[8]; otherName = texts[9]; watchUrl = texts[10]; filmId = texts[11]
        postId = texts[12]; season = texts[13]; country = texts[14]; url = texts[15]
        hasNoLastEpisode = parcel.readInt() != 0
        current = parcel.readInt() != 0
        available = parcel.readInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(thumbnail)
        parcel.writeInt(if (isMovie) 1 else 0)
        parcel.writeString(score)
        parcel.writeString(totalEpisodes)
        parcel.writeInt(currentEpisode)
        parcel.writeString(status)
        parcel.writeString(type)
        // The enum name is written so that AnimeSource.valueOf can turn it back into the same
        // constant.
        parcel.writeString(source.name)
        parcel.writeString(year)
        parcel.writeTypedList(episodes)
        parcel.writeTypedList(categories)
        parcel.writeTypedList(relatedAnimes)
        // url is written through its getter. With url unset and id "abc", the array holds "abc",
        // so the copy stores "abc" in its backing field and its getter still returns "abc".
        parcel.writeStringArray(arrayOf(description, slug, views, updateInfo, trailer, votes, rating,
            ratingCount, nameEng, otherName, watchUrl, filmId, postId, season, country, url))
        parcel.writeInt(if (hasNoLastEpisode) 1 else 0)
        parcel.writeInt(if (current) 1 else 0)
        parcel.writeInt(if (available) 1 else 0)
    }

    override fun describeContents(): Int = 0

    // A separate object with the same values (AnimePlayer saves a copy to the history).
    fun copy(): Anime {
        // Takes a pooled Parcel, writes this object into it, and rewinds to position 0 so the
        // constructor reads from the start instead of the end. The finally block recycles the
        // parcel even when reading throws.
        val parcel = Parcel.obtain()
        try {
            writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return Anime(parcel)
        } finally {
            parcel.recycle()
        }
    }

    override fun toString(): String = "Anime(id=$id, title=$title, source=$source)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Anime> = object : Parcelable.Creator<Anime> {
            override fun createFromParcel(parcel: Parcel): Anime = Anime(parcel)
            override fun newArray(size: Int): Array<Anime?> = arrayOfNulls(size)
        }
    }
}
