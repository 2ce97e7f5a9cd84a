/*
 * Draws the Gigs tab label in orange while selectedTab holds 2 and muted otherwise.
 */
package com.vellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.vellavik.app.data.model.Gig
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOrange

internal class ArtistSheetGigsTabLambda (
    private val gigs: List<Gig>,
    private val selectedTab: MutableIntState
) {
  @Composable
  fun invoke() {
    Text(
        text = buildString {
      append("Gigs")
      // The count is added only when the list has gigs: three gigs give "Gigs (3)" and none give
      // just "Gigs".
      if (gigs.isNotEmpty())
      {
        append(" (${gigs.size})")
      }
    },
        color = if (selectedTab.intValue == 2)
            VellaVikOrange
        else VellaVikMuted
    )
  }
}
