package com.vellavik.app.data.model

data class Album(
    val name: String,
    val albumArtKey: String?,
    val nodeUrl: String,
    val tracks: List<Track>
) {
    /**
     * Null without an art key. Trailing slashes are trimmed, so "node/" gives
     * "node/api/albums/K/artwork".
     */
    val artworkUrl: String?
        get() = albumArtKey?.let { key ->
            "${nodeUrl.trimEnd('/')}/api/albums/$key/artwork"
        }
}
