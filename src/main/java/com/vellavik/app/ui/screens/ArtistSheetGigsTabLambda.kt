package com.vellavik.app.ui.screens

import androidx.compose.runtime.Composable

internal class ArtistSheetGigsTabLambda (
    private val gigs: kotlin.collections.List<com.vellavik.app.data.model.Gig>,
    private val selectedTab: androidx.compose.runtime.MutableIntState
) {
  @Composable
  fun invoke() {
    androidx.compose.material3.Text(
        text = buildString({
      append("Gigs")
      // The count is left off for an empty list. No gigs reads "Gigs", not "Gigs (0)", and three
      // gigs read "Gigs (3)".
      if (gigs.isNotEmpty())
      {
        append(" (${gigs.size})")
      }
    }),
        color = if (selectedTab.intValue == 2)
            com.vellavik.app.ui.theme.VellaVikOrange
        else com.vellavik.app.ui.theme.VellaVikMuted
    )
  }
}
