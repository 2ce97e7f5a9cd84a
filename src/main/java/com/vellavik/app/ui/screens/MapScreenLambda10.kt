package com.vellavik.app.ui.screens

import androidx.compose.runtime.Composable

// ── Artist sheet ──────────────────────────────────────────────────────────────

internal class MapScreenLambda10 (
    private val artist: com.vellavik.app.data.model.Artist,
    private val tracks: kotlin.collections.List<com.vellavik.app.data.model.Track>,
    private val albums: kotlin.collections.List<com.vellavik.app.data.model.Album>,
    private val tipConfig: com.vellavik.app.network.TipConfig?,
    private val enabled: kotlin.Boolean,
    private val track: com.vellavik.app.data.model.Track?,
    private val index: kotlin.Int,
    private val scale: kotlin.Float,
    private val onDismiss: () -> kotlin.Unit,
    private val onPlay: (com.vellavik.app.data.model.Track, kotlin.collections.List<com.vellavik.app.data.model.Track>) -> kotlin.Unit,
    private val onFollow: () -> kotlin.Unit,
    private val modifier: androidx.compose.ui.Modifier
) : @Composable kotlin.Function0<kotlin.Unit> {
  /**
   * Composable with no arguments. Every input is captured when the instance is built, so new
   * artist, track or tab data needs a new instance.
   */
  @Composable
  override fun invoke() {
    // Arguments are passed by name and unchanged. A renamed parameter in mapScreenContent must be
    // renamed here too.
    com.vellavik.app.ui.screens.mapScreenContent(
        artist = artist,
        tracks = tracks,
        albums = albums,
        tipConfig = tipConfig,
        enabled = enabled,
        track = track,
        index = index,
        scale = scale,
        onDismiss = onDismiss,
        onPlay = onPlay,
        onFollow = onFollow,
        modifier = modifier
    )
  }
}
