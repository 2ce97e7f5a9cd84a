/*
 * Renders one artist as a clickable rounded row, built from the Artist model and theme colours. A
 * coloured dot shows whether the artist is online, the middle text column takes the remaining
 * width, the distance appears only when known, and the favourite button appears only when the
 * caller asks for it. Taps on the row and on the heart go to separate callbacks; the card never
 * changes the favourite flag itself.
 */
package com.vellavik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.model.Artist
import com.vellavik.app.ui.theme.VellaVikGreen
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSubtle
import com.vellavik.app.ui.theme.VellaVikSurface

/** An artist row: online dot, name, genre and city, distance, and the favourite toggle. */
@Composable
fun ArtistCard(
    artist: Artist,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showFavouriteButton: Boolean = false,
    onFavouriteToggle: () -> Unit = {},
) {
    // Clip comes before background and clickable so the fill and the ripple both follow the
    // rounded corners; padding comes last, so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(VellaVikSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Green when the artist is online, the subtle grey otherwise.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (artist.online) VellaVikGreen else VellaVikSubtle))
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text column take the leftover width, pushing distance and heart to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(artist.name, color = VellaVikOnBackground, style = MaterialTheme.typography.titleSmall)
            // Blank fields are dropped before joining, so genre "folk" with a blank city shows
            // just "folk", and both blank leave an empty line.
            Text(
                listOf(artist.genre, artist.city).filter { it.isNotBlank() }.joinToString(" · "),
                color = VellaVikMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Truncates to one decimal: 2.37 becomes 23, then 2.3f, shown as "2.3km"; a whole 2.0
        // shows as "2.0km".
        artist.distance?.let { d ->
            Text("${(d * 10).toInt() / 10f}km", color = VellaVikMuted, style = MaterialTheme.typography.labelSmall)
        }
        // The heart is left out entirely unless showFavouriteButton is true, so onFavouriteToggle
        // is never reachable without it.
        if (showFavouriteButton) {
            IconButton(onClick = onFavouriteToggle) {
                // Icon, spoken description and tint all follow the current favourite flag, so the
                // description names what a tap will do.
                Icon(
                    if (artist.favourite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    if (artist.favourite) "Remove favourite" else "Add favourite",
                    tint = if (artist.favourite) VellaVikOrange else VellaVikMuted,
                )
            }
        }
    }
}
