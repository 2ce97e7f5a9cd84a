package com.vellavik.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.vellavik.app.data.db.entities.GigEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GigDao {

    /** All gigs for an artist, ordered by date ascending. */
    @Query("SELECT * FROM gigs WHERE artistId = :artistId ORDER BY date ASC")
    suspend fun getByArtist(artistId: String): List<GigEntity>

    /** All gigs joined with their artist's location so they can be placed on the map. */
    @Query("""
        SELECT g.*, a.name AS artistName, a.lat, a.lng
        FROM gigs g
        JOIN artists a ON g.artistId = a.id
        WHERE a.lat != 0 OR a.lng != 0
        ORDER BY g.date ASC
    """)
    /**
     * Artists at exactly 0,0 count as unlocated and are skipped. The inner join drops gigs whose
     * artist row is missing. date is TEXT, so it sorts as a string. The aliases must match the
     * GigWithLocation fields.
     */
    fun observeAllWithLocation(): Flow<List<GigWithLocation>>

    /**
     * An existing gig with the same id is updated in place rather than deleted and reinserted.
     */
    @Upsert
    suspend fun upsertAll(gigs: List<GigEntity>)

    /** Remove all gigs for an artist. */
    @Query("DELETE FROM gigs WHERE artistId = :artistId")
    suspend fun deleteByArtist(artistId: String)

    /** IDs of all gigs for one artist. */
    @Query("SELECT id FROM gigs WHERE artistId = :artistId")
    suspend fun getIdsByArtist(artistId: String): List<String>
}
