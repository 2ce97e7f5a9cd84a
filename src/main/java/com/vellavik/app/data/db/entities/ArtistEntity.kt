/*
 * Maps artists to a Room table and converts rows to and from the Artist model. The table holds
 * only flat columns: the genre list as comma-joined text, flags as 0 or 1 integers, and the
 * discovery source as its enum name.
 */
package com.vellavik.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.DiscoverySource

/**
 * One row per artist, keyed by id; seenAt defaults to the time the object is built, and favourite
 * starts at 0.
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

/**
 * A blank genres column gives an empty list, and valueOf throws if source holds no DiscoverySource
 * name.
 */
fun ArtistEntity.toArtist() = Artist(
    id         = id,
    name       = name,
    bio        = bio,
    genres     = if (genres.isBlank()) emptyList() else genres.split(","),
    geohash    = geohash,
    city       = city,
    lat        = lat,
    lng        = lng,
    nodeUrl    = nodeUrl,
    publicKey  = publicKey,
    seq        = seq,
    signature  = signature,
    online     = online != 0,
    trackCount = trackCount,
    avatarUrl  = avatarUrl,
    source     = DiscoverySource.valueOf(source),
    favourite  = favourite != 0,
    seenAt     = seenAt
)

/**
 * No seenAt is passed, so the row gets the current time; genres [rock, folk] are stored as
 * rock,folk.
 */
fun Artist.toEntity() = ArtistEntity(
    id         = id,
    name       = name,
    bio        = bio,
    genres     = genres.joinToString(","),
    geohash    = geohash,
    city       = city,
    lat        = lat,
    lng        = lng,
    nodeUrl    = nodeUrl,
    publicKey  = publicKey,
    seq        = seq,
    signature  = signature,
    online     = if (online) 1 else 0,
    trackCount = trackCount,
    avatarUrl  = avatarUrl,
    source     = source.name,
    favourite  = if (favourite) 1 else 0
)
