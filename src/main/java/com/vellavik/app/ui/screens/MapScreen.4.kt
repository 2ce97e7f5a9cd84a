package com.vellavik.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.Gig
import com.vellavik.app.data.model.Track
import com.vellavik.app.data.model.toAlbums
import com.vellavik.app.network.TipConfig
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSubtle
import com.vellavik.app.ui.theme.VellaVikSurface

/**
 * Bottom sheet for one artist, with a header, optional tip chips, and Tracks, Albums and Gigs
 * tabs. initialTab is expected to be 0, 1 or 2.
 */
@Composable
private fun ArtistSheet(
    artist: Artist,
    tracks: List<Track>,
    gigs: List<Gig>,
    tipConfig: TipConfig?,
    gigsLoading: Boolean,
    currentTrack: Track?,
    initialTab: Int = 0,
    miniPlayerHeight: Dp = 0.dp,
    onClose: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit,
    onFavourite: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on artist.id and initialTab, so opening another artist or passing a new initialTab
    // resets the selected tab. Recompositions for the same artist keep whatever tab the user
    // picked.
    var selectedTab by remember(artist.id, initialTab) { mutableIntStateOf(initialTab) }
    // Grouping into albums reruns only when a different tracks list is passed in, not on every
    // recomposition.
    val albums = remember(tracks) { tracks.toAlbums() }
    val ctx = LocalContext.current
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(VellaVikSurface)
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the name column take the leftover width, which keeps the favourite
            // and close buttons at the end.
            Column(Modifier.weight(1f)) {
                Text(artist.name, style = MaterialTheme.typography.titleLarge, color = VellaVikOnBackground)
                if (artist.genre.isNotBlank())
                    Text(artist.genre, style = MaterialTheme.typography.bodyMedium, color = VellaVikOrange)
                // The distance is truncated, not rounded, to one decimal. For example, 3.47
                // becomes 34.7, then 34, then 3.4, shown as "3.4km away".
                artist.distance?.let { d ->
                    Text("${(d * 10).toInt() / 10f}km away", style = MaterialTheme.typography.labelSmall, color = VellaVikMuted)
                }
            }
            IconButton(onClick = onFavourite) {
                Icon(
                    if (artist.favourite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    if (artist.favourite) "Remove favourite" else "Add favourite",
                    tint = if (artist.favourite) VellaVikOrange else VellaVikMuted
                )
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, "Close", tint = VellaVikMuted)
            }
        }

        // Tip amounts — tappable chips
        tipConfig?.let { cfg ->
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = VellaVikSubtle)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Buy a beer", style = MaterialTheme.typography.labelMedium, color = VellaVikMuted,
                    modifier = Modifier.padding(end = 4.dp))
                // There is one chip per configured amount, in config order. If amounts is empty,
                // only the label is shown.
                cfg.amounts.forEach { amt ->
                    OutlinedButton(
                        onClick = { tipAmountClick(cfg, amt, ctx) },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        border = BorderStroke(1.dp, VellaVikOrange),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = VellaVikOrange)
                    ) {
                        Text(
                            text = formatTipAmount(amt, cfg.currency),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }

        HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = VellaVikSubtle)

        // Tabs
        TabRow(selectedTabIndex = selectedTab, containerColor = VellaVikSurface, contentColor = VellaVikOrange) {
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 },
                text = { Text("Tracks", color = if (selectedTab == 0) VellaVikOrange else VellaVikMuted) })
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 },
                text = { Text("Albums", color = if (selectedTab == 1) VellaVikOrange else VellaVikMuted) })
            // The count comes from gigs.size, so it reads 0 while gigs are still loading.
            Tab(selected = selectedTab == 2, onClick = { selectedTab = 2 },
                text = { Text("Gigs (${gigs.size})", color = if (selectedTab == 2) VellaVikOrange else VellaVikMuted) })
        }

        // The fixed 280dp height keeps the sheet the same size on every tab. It also gives each
        // LazyColumn a bounded viewport.
        Box(Modifier.fillMaxWidth().height(280.dp)) {
            when (selectedTab) {
                // An empty track list is treated as still loading, so the spinner stays up for as
                // long as tracks is empty.
                0 -> if (tracks.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = VellaVikOrange)
                } else {
                    // This is true when at least one track needs a subscription. It is computed
                    // over the whole list before the rows are built.
                    val hasStream = tracks.any { it.subscriptionRequired }
                    LazyColumn(Modifier.fillMaxSize()) {
                        tracksList(hasStream, tracks, currentTrack, onPlay)
                    }
                }
                1 -> if (tracks.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = VellaVikOrange)
                } else LazyColumn(Modifier.fillMaxSize()) {
                    albumsList(albums, currentTrack, onPlay)
                }
                // gigsLoading is checked before emptiness. Without that order, the empty list seen
                // during loading would flash "No upcoming gigs".
                2 -> when {
                    gigsLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = VellaVikOrange)
                    }
                    gigs.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text("No upcoming gigs", style = MaterialTheme.typography.bodyMedium, color = VellaVikMuted)
                    }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        items(gigs) { gig ->
                            GigRow(gig)
                            HorizontalDivider(color = VellaVikSubtle)
                        }
                    }
                }
            }
        }
        // This reserves room so the last rows are not covered by the mini player. The default of
        // 0dp adds no space.
        Spacer(Modifier.height(miniPlayerHeight))
    }
}
