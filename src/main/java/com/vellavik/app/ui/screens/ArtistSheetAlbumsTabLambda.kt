package com.vellavik.app.ui.screens

import androidx.compose.runtime.Composable

internal class ArtistSheetAlbumsTabLambda (
    private val selectedTab: androidx.compose.runtime.MutableIntState
) {
  @Composable
  fun invoke() {
    // Orange only while tab 1 is selected. Any other value, even an out-of-range one, shows it
    // muted.
    androidx.compose.material3.Text(
        text = "Albums",
        color = if (selectedTab.intValue == 1)
            com.vellavik.app.ui.theme.VellaVikOrange
        else com.vellavik.app.ui.theme.VellaVikMuted
    )
  }
}
