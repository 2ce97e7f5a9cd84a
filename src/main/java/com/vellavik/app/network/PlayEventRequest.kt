/*
 * Describes one play: artist, track, duration in seconds and listener token.
 */
package com.vellavik.app.network

data class PlayEventRequest(
    val artistId: String,
    val trackId: String,
    val durationSeconds: Int,
    val listenerToken: String,
)
