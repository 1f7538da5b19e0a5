/*
 * Lists the sites the app can use as anime sources, giving each constant a short source code and a
 * built-in base URL. Callers get the address from getUrl. It asks AppConfig for an override keyed
 * by the constant's lowercased name and falls back to getBaseUrl when that comes back empty. Every
 * constant overrides both methods, and the property forms only forward to them.
 */
package xyz.bralenix.animetv.model

import androidx.annotation.Keep

import unnamed.AppConfig

/**
 * Constant names are stored state. Category writes them to a Parcel by name and reads them back
 * with valueOf, and getUrl builds its config key from them, so renaming a constant affects both.
 */
@Keep
enum class AnimeSource {
    ANIMEHAY{
        override fun getAnimeSourceCode() = "AH"
        override fun getBaseUrl() = "https://animehay.tv"
    },
    VUIGHE{
        override fun getAnimeSourceCode() = "VG"
        override fun getBaseUrl() = "https://vuighe.net/anime"
    },
    ANIME47 {
        override fun getAnimeSourceCode() = "AFS"
        override fun getBaseUrl() = "https://anime47.com"
    },
    ANIMETVN {
        override fun getAnimeSourceCode() = "AVN"
        override fun getBaseUrl() = "https://animetvn.tv"
    },
    ANIMEVIETSUB {
        override fun getAnimeSourceCode() = "AVS"
        override fun getBaseUrl() = "http://animevietsub.tv"
    },
    ANI4U {
        override fun getAnimeSourceCode() = "AFU"
        override fun getBaseUrl() = "https://ani4u.org"
    }
    ,
    ANIMET {
        override fun getAnimeSourceCode() = "ANN"
        override fun getBaseUrl() = "https://animet.org"
    },
    ANIMEZ {
        override fun getAnimeSourceCode() = "AZ"
        override fun getBaseUrl() = "https://animez.net"
    },
    MOTANIME {
        override fun getAnimeSourceCode() = "MA"
        override fun getBaseUrl() = "https://motanime.com"
    },
    ZINGTV{
        override fun getAnimeSourceCode() = "ZV"
        override fun getBaseUrl() = "https://tv.zing.vn"
    },
    HAYGHE {
        override fun getAnimeSourceCode() = "HG"
        override fun getBaseUrl() = "https://hayghes.com"
    },
    ANIVSUB {
        override fun getAnimeSourceCode() = "AIS"
        override fun getBaseUrl() = "https://anivsub.org"
    },
    ANIVN {
        override fun getAnimeSourceCode() = "AT"
        override fun getBaseUrl() = "https://anivn.top"
    },
    ANIMECHILL {
        override fun getAnimeSourceCode() = "AC"
        override fun getBaseUrl() = "https://admin.animechill.com"
    },
    LOKLOK {
        override fun getAnimeSourceCode() = "LL"
        override fun getBaseUrl() = "http://ga-mobile-api.loklok.chat"
    },

    MYANIMELIST {
        override fun getAnimeSourceCode() = "MAL"
        override fun getBaseUrl() = "https://myanimelist.net"
    };
    abstract fun getBaseUrl() : String
    /**
     * The empty default applies only where a constant does not override it, and each constant here
     * does, with distinct codes.
     */
    open fun getAnimeSourceCode() = ""
    // Property forms of getAnimeSourceCode() and getUrl(), which the Kotlin callers read.
    val animeSourceCode: String @JvmName("animeSourceCode") get() = getAnimeSourceCode()
    val url: String @JvmName("url") get() = getUrl()
    // A configured URL for this source takes precedence over the built-in base URL
    fun getUrl(): String {
        // The key comes from the enum name, so ANIME47 looks up "anime47" and ANIVSUB looks up
        // "anivsub".
        val url = AppConfig.getSourceUrl(name.lowercase())
        // Only an empty string counts as no override, and any other returned value is used
        // unchanged.
        return if (url.isNotEmpty()) url
        else getBaseUrl()
    }
}
