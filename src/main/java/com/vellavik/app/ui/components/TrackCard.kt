/*
 * Draws one track row and formats its duration. When isCurrent is true the row gets a highlighted
 * background and an orange title; an optional fixed-width rank column keeps titles aligned in
 * chart lists; and a lock marks tracks that need a subscription. formatTrackTime turns the track's
 * millisecond duration into the trailing minutes-and-seconds label.
 */
package com.vellavik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.model.Track
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSurfaceHigh

/** One track row: optional chart rank, title and artist, a lock for subscription tracks, duration. */
@Composable
fun TrackCard(
    track: Track,
    rank: Int? = null,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    // The background is drawn before clickable, so the ripple shows over the highlight, and
    // non-current rows get a transparent background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isCurrent) VellaVikSurfaceHigh else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (rank != null) {
            // A fixed 32 dp width keeps titles in line across one- and two-digit ranks.
            Text("$rank", color = VellaVikMuted, style = MaterialTheme.typography.titleMedium, modifier = Modifier.width(32.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (isCurrent) VellaVikOrange else VellaVikOnBackground,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(track.artistName, color = VellaVikMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        // The lock only marks the row and the click still goes through; PlayerManager is where a
        // missing token stops playback.
        if (track.subscriptionRequired) {
            Icon(Icons.Filled.Lock, "Subscription", tint = VellaVikOrange, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(formatTrackTime(track.durationMs), color = VellaVikMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/** m:ss of a duration in milliseconds. */
fun formatTrackTime(ms: Long): String {
    // Integer division drops the leftover milliseconds: 185_999 ms gives 185 s, shown as "3:05".
    val seconds = ms / 1000
    // Seconds are zero-padded to two digits and minutes are not capped, so 3_725_000 ms is
    // "62:05".
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
