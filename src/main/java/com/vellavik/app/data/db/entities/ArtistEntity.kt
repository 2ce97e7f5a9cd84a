package com.vellavik.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Flags online and favourite are stored as 0/1 Ints, genres as one comma-joined string, and seenAt
 * defaults to creation time.
 */
@Entity(tableName = "artists")
data class ArtistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val bio: String,
    val genres: String,
    val geohash: String,
    val city: String,
    val lat: Double,
    val lng: Double,
    val nodeUrl: String,
    val publicKey: String,
    val seq: Int,
    val signature: String,
    val online: Int,
    val trackCount: Int,
    val avatarUrl: String?,
    val source: String,
    val seenAt: Long   = System.currentTimeMillis(),
    val favourite: Int = 0
)
