/*
 * Holds one artist's profile as an immutable value; every field except id, name and nodeUrl has a
 * default, and seenAt is stamped with the current time when the object is built.
 */
package com.vellavik.app.data.model

data class Artist(
    val id: String,
    val name: String,
    val bio: String = "",
    val genres: List<String> = emptyList(),
    val geohash: String = "",
    val city: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val nodeUrl: String,
    val publicKey: String = "",
    val seq: Int = 0,
    val signature: String = "",
    val online: Boolean = false,
    val trackCount: Int = 0,
    val avatarUrl: String? = null,
    val distance: Float? = null,
    val source: DiscoverySource = DiscoverySource.REGISTRY,
    val favourite: Boolean = false,
    val seenAt: Long = System.currentTimeMillis()
) {
    /**
     * Uses the first listed genre, or an empty string when genres is empty; for example, genres
     * ["jazz", "folk"] gives "jazz".
     */
    val genre: String get() = genres.firstOrNull() ?: ""
}
