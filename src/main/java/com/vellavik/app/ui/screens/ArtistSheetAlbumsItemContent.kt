package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// ── Albums tab ────────────────────────────────────────────────────────────────

internal class ArtistSheetAlbumsItemContent (
    private val items: kotlin.collections.List<com.vellavik.app.data.model.Album>,
    private val currentTrack: com.vellavik.app.data.model.Track?,
    private val onPlay: (com.vellavik.app.data.model.Track, kotlin.collections.List<com.vellavik.app.data.model.Track>) -> kotlin.Unit
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(kotlin.Int) -> kotlin.Unit {
  @Composable
  override fun invoke(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: kotlin.Int
  ) {
    val album: com.vellavik.app.data.model.Album = items[index]
    // onPlay is passed straight through, with no captured track or list as in the track rows.
    com.vellavik.app.ui.components.AlbumCard(
        album = album,
        currentTrack = currentTrack,
        onPlay = onPlay
    )
    // A divider follows every album, the last included. It is inset 16dp on both sides and drawn
    // at 40% alpha.
    androidx.compose.material3.HorizontalDivider(
        modifier = androidx.compose.ui.Modifier.padding(
            horizontal = 16.dp
        ),
        color = com.vellavik.app.ui.theme.vellaVikSubtle.copy(alpha = 0.4f)
    )
  }
}
