/*
 * Draws the Tracks tab label in orange while selectedTab holds 0 and muted otherwise. The colour
 * changes when that shared state changes.
 */
package com.vellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOrange

internal class ArtistSheetTracksTabLambda (
    private val selectedTab: MutableIntState
) {
  @Composable
  fun invoke() {
    Text(
        text = "Tracks",
        color = if (selectedTab.intValue == 0)
            VellaVikOrange
        else VellaVikMuted
    )
  }
}
