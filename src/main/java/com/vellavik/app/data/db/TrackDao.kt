/*
 * Room DAO for the tracks table: a per-artist stream newest first, a bulk write that overwrites
 * rows whose primary key already exists, a per-artist delete, and a one-shot list of the latest
 * tracks.
 */
package com.vellavik.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.vellavik.app.data.db.entities.TrackEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /** Tracks from a specific artist, newest first. */
    @Query("SELECT * FROM tracks WHERE artistId = :artistId ORDER BY seenAt DESC")
    fun observeByArtist(artistId: String): Flow<List<TrackEntity>>

    /**
     * REPLACE deletes the clashing row and inserts the new one, so every column of an existing
     * track is overwritten by the incoming entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(tracks: List<TrackEntity>)

    @Query("DELETE FROM tracks WHERE artistId = :artistId")
    suspend fun deleteByArtist(artistId: String)

    /** Most-recently-added tracks across all artists. */
    @Query("SELECT * FROM tracks ORDER BY seenAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<TrackEntity>
}
