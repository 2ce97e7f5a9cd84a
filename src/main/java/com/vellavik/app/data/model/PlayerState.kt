/*
 * Immutable playback snapshot whose current track is the queue entry at index, or null when index
 * is out of range.
 */
package com.vellavik.app.data.model

/** What the player is doing: the queue, the current track and its position. */
data class PlayerState(
    val queue: List<Track> = emptyList(),
    val index: Int = -1,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
) {
    val currentTrack: Track? get() = queue.getOrNull(index)
}
