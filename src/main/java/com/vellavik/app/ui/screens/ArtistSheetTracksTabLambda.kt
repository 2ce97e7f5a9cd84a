package com.vellavik.app.ui.screens

import androidx.compose.runtime.Composable

// ── Tab row ───────────────────────────────────────────────────────────────────

internal class ArtistSheetTracksTabLambda (
    private val selectedTab: androidx.compose.runtime.MutableIntState
) {
  @Composable
  fun invoke() {
    // Orange only while tab 0 is selected. Reading intValue here recomposes the label when the
    // selection changes.
    androidx.compose.material3.Text(
        text = "Tracks",
        color = if (selectedTab.intValue == 0)
            com.vellavik.app.ui.theme.VellaVikOrange
        else com.vellavik.app.ui.theme.VellaVikMuted
    )
  }
}
