package com.vellavik.app.data.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.vellavik.app.data.model.Track

/**
 * Room cache entity for a single track.
 *
 * [nodeUrl] is kept so the track's source node stays known.
 */
@Entity(
    tableName = "tracks",
    indices = [Index("nodeUrl"), Index("id")]
)
/**
 * id is the primary key. seenAt defaults to creation time, so every Track.toEntity() call stamps
 * the current moment.
 */
data class TrackEntity(
    @PrimaryKey val id: String,
    val rawId: String,
    val artistId: String,
    val title: String,
    val artistName: String,
    val album: String,            // album name (may be blank)
    val durationMs: Long,
    val streamUrl: String,
    val artworkUrl: String?,
    val albumArtKey: String?,
    val trackNumber: Int?,
    val nodeUrl: String,          // source node URL
    val seenAt: Long = System.currentTimeMillis()
)

/**
 * subscriptionRequired is never stored, so cached tracks always come back false.
 */
fun TrackEntity.toTrack() = Track(
    id = id,
    rawId = rawId,
    artistId = artistId,
    title = title,
    artistName = artistName,
    album = album,
    durationMs = durationMs,
    streamUrl = streamUrl,
    artworkUrl = artworkUrl,
    albumArtKey = albumArtKey,
    trackNumber = trackNumber,
    subscriptionRequired = false,
    nodeUrl = nodeUrl
)

/**
 * seenAt takes its default, and Track's boolean is dropped.
 */
fun Track.toEntity() = TrackEntity(
    id = id,
    rawId = rawId,
    artistId = artistId,
    title = title,
    artistName = artistName,
    album = album,
    durationMs = durationMs,
    streamUrl = streamUrl,
    artworkUrl = artworkUrl,
    albumArtKey = albumArtKey,
    trackNumber = trackNumber,
    nodeUrl = nodeUrl
)
