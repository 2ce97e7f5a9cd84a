/*
 * Draws a ranked chart of tracks under a fixed header and a column-label row, then shows either an
 * empty-state message or a scrolling list. The caller owns all state: it passes the tracks, the
 * track now playing and a loading flag, and gets play requests back through onPlayTrack. Each row
 * is drawn by TrackCard with a one-based rank and a flag that marks the track now playing.
 */
package com.vellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.vellavik.app.data.model.Track
import com.vellavik.app.ui.components.TrackCard
import com.vellavik.app.ui.theme.VellaVikBlack
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSubtle
import com.vellavik.app.ui.theme.VellaVikSurface

/**
 * Holds no state of its own, so it redraws whenever the caller passes a new list, current track or
 * loading flag. A tap hands the tapped track and the whole list it came from to onPlayTrack.
 */
@Composable
fun ChartsScreen(
    tracks: List<Track>,
    currentTrack: Track?,
    isLoading: Boolean,
    onPlayTrack: (Track, List<Track>) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxSize().background(VellaVikBlack)) {

        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(VellaVikSurface)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text("Charts", style = MaterialTheme.typography.displayLarge, color = VellaVikOnBackground)
                Text("Top tracks across all nodes", style = MaterialTheme.typography.bodyMedium, color = VellaVikMuted)
            }
            // The spinner depends only on isLoading, so it can appear above a filled list as well
            // as an empty one.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = VellaVikOrange,
                    strokeWidth = 2.dp
                )
            }
        }

        // Column headers
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(VellaVikSurface)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 32 dp rank label plus the 48 dp and 12 dp spacers put the title label 92 dp from
            // the row's padded start; changing any of these widths moves the label.
            Text("#", style = MaterialTheme.typography.labelSmall, color = VellaVikMuted, modifier = Modifier.width(32.dp))
            Spacer(Modifier.width(48.dp))
            Spacer(Modifier.width(12.dp))
            Text("TITLE / ARTIST", style = MaterialTheme.typography.labelSmall, color = VellaVikMuted, modifier = Modifier.weight(1f))
            Text("TIME", style = MaterialTheme.typography.labelSmall, color = VellaVikMuted, textAlign = TextAlign.End)
        }
        HorizontalDivider(color = VellaVikSubtle)

        // Both conditions are needed: with no tracks while loading, the else branch draws an empty
        // list, so the message never appears before loading ends.
        if (tracks.isEmpty() && !isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No tracks yet", style = MaterialTheme.typography.titleMedium, color = VellaVikMuted)
                    Text(
                        "Tracks appear here once artists\nare discovered on the network",
                        style = MaterialTheme.typography.bodyMedium,
                        color = VellaVikSubtle,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                // index + 1 turns the zero-based index into the shown rank, so the first track is
                // shown as 1. The highlight compares ids, so a different Track object with the
                // same id still counts as playing, and a null currentTrack highlights no row. The
                // click lambda captures the tracks list from this composition.
                itemsIndexed(tracks) { index, track ->
                    TrackCard(
                        track,
                        index + 1,
                        currentTrack?.id == track.id,
                        { onPlayTrack(track, tracks) }
                    )
                    // Draws a divider after every row except the last; with three tracks, dividers
                    // follow indexes 0 and 1 only. The 80 dp start padding indents each divider
                    // from the row's left edge.
                    if (index < tracks.size - 1) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 80.dp),
                            color = VellaVikSubtle.copy(alpha = 0.4f)
                        )
                    }
                }
            }
        }
    }
}
