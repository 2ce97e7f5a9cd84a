/*
 * Draws the Albums tab label in orange while selectedTab holds 1 and muted otherwise. It reads the
 * shared state during composition, so the colour changes when the state changes.
 */
package com.vellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOrange

internal class ArtistSheetAlbumsTabLambda (
    private val selectedTab: MutableIntState
) {
  @Composable
  fun invoke() {
    Text(
        text = "Albums",
        color = if (selectedTab.intValue == 1)
            VellaVikOrange
        else VellaVikMuted
    )
  }
}
