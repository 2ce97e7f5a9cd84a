package com.vellavik.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.vellavik.app.data.db.entities.ArtistEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ArtistDao {
    /** All artists, newest first. */
    @Query("SELECT * FROM artists ORDER BY seenAt DESC")
    fun observeAll(): Flow<List<ArtistEntity>>

    /** Upsert preserving the stored favourite flag. */
    @Transaction
    suspend fun upsert(artist: ArtistEntity) {
        // Favourite always comes from the stored row. A new artist starts at 0 whatever flag the
        // incoming entity carries, so synced data never changes a user's choice. An unknown (0)
        // track count keeps the stored one.
        val existing = getById(artist.id)
        upsertRaw(artist.copy(favourite = existing?.favourite ?: 0,
            trackCount = artist.trackCount.takeIf { it > 0 } ?: existing?.trackCount ?: 0))
    }

    /** Raw upsert (no favourite preservation). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(artist: ArtistEntity)

    /**
     * Writes each entity's favourite value exactly as given, overwriting the stored flag. Use
     * upsertAll to keep favourites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllRaw(artists: List<ArtistEntity>)

    @Transaction
    suspend fun upsertAll(artists: List<ArtistEntity>) {
        // Each item is read and then written. The outer transaction makes the whole batch apply or
        // fail together.
        artists.forEach { upsert(it) }
    }

    @Query("UPDATE artists SET trackCount = :count WHERE id = :id")
    suspend fun updateTrackCount(id: String, count: Int)

    @Query("UPDATE artists SET online = :online WHERE id = :id")
    suspend fun updateOnline(id: String, online: Int)

    @Query("UPDATE artists SET online = :online, nodeUrl = :nodeUrl WHERE id = :id")
    suspend fun updateOnlineAndUrl(id: String, online: Int, nodeUrl: String)

    /**
     * Rows with source 'local' are never evicted, however old their seenAt is.
     */
    @Query("DELETE FROM artists WHERE seenAt < :before AND source != 'local'")
    suspend fun evictOldEntries(before: Long)

    @Query("SELECT * FROM artists WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ArtistEntity?

    // ---- Favourites ----------------------------------------------------------

    @Query("UPDATE artists SET favourite = :favourite WHERE id = :id")
    suspend fun setFavourite(id: String, favourite: Int)

    /**
     * Only the exact value 1 counts as favourite.
     */
    @Query("SELECT * FROM artists WHERE favourite = 1 ORDER BY name ASC")
    fun observeFavourites(): Flow<List<ArtistEntity>>

    /** All favourited artists as a one-shot list. */
    @Query("SELECT * FROM artists WHERE favourite = 1")
    suspend fun getFavouritesOnce(): List<ArtistEntity>
}
