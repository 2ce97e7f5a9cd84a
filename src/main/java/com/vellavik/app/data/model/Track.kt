package com.vellavik.app.data.model

/**
 * One playable track. id is "<artistId>:<rawId>"; rawId is the node's own track id.
 * subscriptionRequired tracks stream only with an active listener token.
 */
data class Track(
    val id: String,
    val rawId: String,
    val artistId: String,
    val title: String,
    val artistName: String,
    val album: String,
    val durationMs: Long,
    val streamUrl: String,
    val artworkUrl: String?,
    val albumArtKey: String?,
    val trackNumber: Int?,
    val subscriptionRequired: Boolean,
    val nodeUrl: String,
)
