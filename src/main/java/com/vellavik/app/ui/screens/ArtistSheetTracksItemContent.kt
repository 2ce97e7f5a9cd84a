package com.vellavik.app.ui.screens

import androidx.compose.runtime.Composable

internal class ArtistSheetTracksItemContent (
    private val items: kotlin.collections.List<com.vellavik.app.data.model.Track>,
    private val currentTrack: com.vellavik.app.data.model.Track?,
    private val onPlay: (com.vellavik.app.data.model.Track, kotlin.collections.List<com.vellavik.app.data.model.Track>) -> kotlin.Unit,
    private val tracks: kotlin.collections.List<com.vellavik.app.data.model.Track>
) {
  @Composable
  fun invoke(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: kotlin.Int
  ) {
    // Throws if index is outside items.
    val track: com.vellavik.app.data.model.Track = items[index]
    // The match is by id, so another Track instance with the same id still counts as current. The
    // play action gets tracks, not items, as its list.
    com.vellavik.app.ui.components.TrackCard(
        track = track,
        isCurrent = currentTrack?.id == track.id,
        onClick = ArtistSheetPlayAction(onPlay, track, tracks)
    )
  }
}
