/*
 * Models an album and derives its artwork URL. toAlbums buckets tracks by album name, then builds
 * one Album per bucket in name order.
 */
package com.vellavik.app.data.model

data class Album(
    val name: String,
    val albumArtKey: String?,
    val nodeUrl: String,
    val tracks: List<Track>
) {
    /**
     * Null when no track had an art key. Trailing slashes are trimmed, so "host/" with key 7 gives
     * "host/api/albums/7/artwork".
     */
    val artworkUrl: String?
        get() = albumArtKey?.let { key ->
            "${nodeUrl.trimEnd('/')}/api/albums/$key/artwork"
        }
}

/** Groups tracks into albums by their [Track.album] field, sorted by album name. */
fun List<Track>.toAlbums(): List<Album> {
    val albumsMap = mutableMapOf<String, MutableList<Track>>()
    for (track in this) {
        // Fall back to "Unknown Album" for blank album names
        val albumKey = track.album.ifBlank { "Unknown Album" }
        // The key is only the album name, so same-named albums from different nodes merge.
        albumsMap.getOrPut(albumKey) { mutableListOf() }.add(track)
    }
    return albumsMap.entries
        .sortedBy { it.key }
        .map { (albumName, albumTracks) ->
            val artKey = albumTracks.firstNotNullOfOrNull { it.albumArtKey }
            // Tracks without a number sort last, with ties ordered by title. The nodeUrl comes
            // from the first track.
            Album(
                name = albumName,
                albumArtKey = artKey,
                nodeUrl = albumTracks.firstOrNull()?.nodeUrl ?: "",
                tracks = albumTracks.sortedWith(
                    compareBy({ it.trackNumber ?: Int.MAX_VALUE }, { it.title })
                )
            )
        }
}
