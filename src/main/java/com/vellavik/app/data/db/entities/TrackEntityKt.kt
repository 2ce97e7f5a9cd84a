@file:JvmName("TrackEntityKt")

package com.vellavik.app.data.db.entities

import com.vellavik.app.data.model.Track

/**
 * The positional false fills the Track parameter after trackNumber. It is never stored, so cached
 * tracks always come back false.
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
    false,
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
