package com.vellavik.app.network

/** A track as a node or the registry's catalog lists it; access is "subscription" for exclusive tracks. */
data class TrackInfo(
    val id: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val duration: Double?,
    val durationSeconds: Int?,
    val albumArtKey: String?,
    val trackNumber: Int?,
    val access: String?,
)
