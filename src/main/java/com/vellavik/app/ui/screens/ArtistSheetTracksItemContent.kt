/*
 * Renders the track at a lazy-list index as a TrackCard. A click on the card plays that track with
 * the whole tracks list passed along with it.
 */
package com.vellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.vellavik.app.data.model.Track
import com.vellavik.app.ui.components.TrackCard

internal class ArtistSheetTracksItemContent (
    private val items: List<Track>,
    private val currentTrack: Track?,
    private val onPlay: (Track, List<Track>) -> Unit,
    private val tracks: List<Track>
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    val track = items[index]
    TrackCard(
        track = track,
        isCurrent = currentTrack?.id == track.id,
        onClick = ArtistSheetPlayAction(onPlay, track, tracks)
    )
  }
}
