/*
 * Uses one process-wide SQLiteOpenHelper. Favourite and history rows are keyed by anime id, and
 * reading them back rebuilds each Anime from its stored JSON. Progress rows are keyed by episode
 * url. Every write replaces any row with the same key and refreshes its time, which is what both
 * lists are ordered by.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson

import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.Episode

/**
 * The app's own store (SQLite): favourite animes, the watch history with the last episode of each
 * anime, and the play position of each episode. Animes are kept as their Gson JSON.
 */
class AnimeDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "anime.db", null, 1) {

    companion object {
        private var instance: AnimeDatabase? = null

        /**
         * Synchronized so concurrent first calls build a single helper. Only the application
         * context is passed on, so no activity is held.
         */
        @Synchronized
        fun getInstance(context: Context): AnimeDatabase =
            instance ?: AnimeDatabase(context.applicationContext).also { instance = it }
    }

    private val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        // The anime_id primary key allows one favourite row per anime.
        db.execSQL("CREATE TABLE favorite (anime_id TEXT PRIMARY KEY, data TEXT NOT NULL, time INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE history (anime_id TEXT PRIMARY KEY, data TEXT NOT NULL, last_episode_url TEXT NOT NULL, time INTEGER NOT NULL)")
        // Progress is keyed by episode_url alone, so the same url under two animes shares one row.
        db.execSQL("CREATE TABLE progress (episode_url TEXT PRIMARY KEY, anime_id TEXT NOT NULL, position INTEGER NOT NULL, duration INTEGER NOT NULL, time INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    private fun readAnimes(sql: String): List<Anime> {
        val list = ArrayList<Anime>()
        // Every query passed here selects the data JSON as column 0, and use closes the cursor.
        readableDatabase.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) list.add(gson.fromJson(c.getString(0), Anime::class.java))
        }
        return list
    }

    /**
     * Returns column 0 of the first matching row, or null when none matches; the existence checks
     * below test that null.
     */
    private fun readString(sql: String, vararg args: String): String? =
        readableDatabase.rawQuery(sql, args).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    // Favorites, newest first.
    fun getFavorites(): List<Anime> = readAnimes("SELECT data FROM favorite ORDER BY time DESC")

    fun addFavorite(anime: Anime) {
        val values = ContentValues()
        values.put("anime_id", anime.id)
        values.put("data", gson.toJson(anime))
        values.put("time", System.currentTimeMillis())
        // CONFLICT_REPLACE overwrites an existing favourite, refreshing its JSON and moving it to
        // the top of getFavorites.
        writableDatabase.insertWithOnConflict("favorite", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeFavorite(animeId: String) {
        writableDatabase.delete("favorite", "anime_id = ?", arrayOf(animeId))
    }

    fun isFavorite(animeId: String): Boolean = readString("SELECT anime_id FROM favorite WHERE anime_id = ?", animeId) != null

    // Watch history, the most recently watched first.
    fun getHistory(): List<Anime> = readAnimes("SELECT data FROM history ORDER BY time DESC")

    fun hasHistory(animeId: String): Boolean = readString("SELECT anime_id FROM history WHERE anime_id = ?", animeId) != null

    fun getLastEpisodeUrl(animeId: String): String =
        readString("SELECT last_episode_url FROM history WHERE anime_id = ?", animeId) ?: ""

    /**
     * Puts the anime at the top of the history. With updateLastEpisode the episode becomes its last
     * watched one; otherwise a stored last episode is kept.
     */
    fun saveHistory(anime: Anime, episodeUrl: String, updateLastEpisode: Boolean) {
        val values = ContentValues()
        values.put("anime_id", anime.id)
        values.put("data", gson.toJson(anime))
        values.put("time", System.currentTimeMillis())
        // The stored value is read before the replace below overwrites the row. E.g. with "ep3"
        // stored, saving "ep5" with false keeps "ep3". With nothing stored, getLastEpisodeUrl
        // gives "" and "ep5" is used.
        values.put("last_episode_url", if (updateLastEpisode) episodeUrl else getLastEpisodeUrl(anime.id).ifEmpty { episodeUrl })
        writableDatabase.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun saveProgress(anime: Anime, episode: Episode, position: Long, duration: Long) {
        val values = ContentValues()
        values.put("episode_url", episode.url)
        values.put("anime_id", anime.id)
        values.put("position", position)
        values.put("duration", duration)
        values.put("time", System.currentTimeMillis())
        // A later save for the same episode url overwrites its position, duration and anime_id.
        writableDatabase.insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The saved play position of the episode in milliseconds, 0 when none is saved. */
    fun getPlayPosition(episode: Episode): Long =
        readString("SELECT position FROM progress WHERE episode_url = ?", episode.url)?.toLong() ?: 0L
}
