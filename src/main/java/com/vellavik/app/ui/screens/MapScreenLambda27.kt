package com.vellavik.app.ui.screens

import androidx.compose.runtime.Composable

// ── mapScreenBody ─────────────────────────────────────────────────────────────

internal class MapScreenLambda27 (
    private val state: com.vellavik.app.viewmodel.UiState,
    private val track: com.vellavik.app.data.model.Track?,
    private val theme: com.vellavik.app.data.MapTheme,
    private val onSelectTheme: (com.vellavik.app.data.MapTheme) -> kotlin.Unit,
    private val onDismiss: () -> kotlin.Unit,
    private val onTrackSelected: (com.vellavik.app.data.model.Track?, kotlin.Boolean) -> kotlin.Unit,
    private val onTabSelected: (kotlin.Int) -> kotlin.Unit,
    private val onPlayTrack: (com.vellavik.app.data.model.Track, kotlin.collections.List<com.vellavik.app.data.model.Track>) -> kotlin.Unit,
    private val onRefresh: () -> kotlin.Unit,
    private val onFilterChange: (kotlin.String) -> kotlin.Unit,
    private val onClose: (com.vellavik.app.data.model.Artist) -> kotlin.Unit,
    private val onMarkerClick: (com.vellavik.app.data.model.Artist) -> kotlin.Unit,
    private val height: kotlin.Float,
    private val modifier: androidx.compose.ui.Modifier
) : @Composable kotlin.Function0<kotlin.Unit> {
  /**
   * Composable with no arguments. All state and callbacks are fixed when the instance is built.
   */
  @Composable
  override fun invoke() {
    // Several fields go under other names: track becomes currentTrack, theme becomes activeTheme,
    // onRefresh becomes onGigRefresh, onFilterChange becomes onGigFilterChange, and onClose
    // becomes onCloseCard. Keep this mapping when adding a field.
    com.vellavik.app.ui.screens.mapScreenBody(
        state = state,
        currentTrack = track,
        activeTheme = theme,
        onSelectTheme = onSelectTheme,
        onDismiss = onDismiss,
        onTrackSelected = onTrackSelected,
        onTabSelected = onTabSelected,
        onPlayTrack = onPlayTrack,
        onGigRefresh = onRefresh,
        onGigFilterChange = onFilterChange,
        onCloseCard = onClose,
        onMarkerClick = onMarkerClick,
        height = height,
        modifier = modifier
    )
  }
}
