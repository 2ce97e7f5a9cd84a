/*
 * Shows a searchable list of artists from a UiState and lets one artist at a time be expanded to
 * show its tracks. The search text and the expanded artist's id are held in local Compose state.
 * Expanding or collapsing a row calls onArtistSelected or onClearArtist. The caller is expected to
 * answer through uiState.selectedArtist and uiState.selectedArtistTracks, which this screen reads
 * back to fill the expanded row. Tapping a track calls onPlayTrack with that track and the whole
 * track list. A separate favourites section is shown above the main list only while the search box
 * is blank.
 */
package com.vellavik.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.vellavik.app.R
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.Track
import com.vellavik.app.ui.components.ArtistCard
import com.vellavik.app.ui.components.TrackCard
import com.vellavik.app.ui.theme.VellaVikBlack
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSubtle
import com.vellavik.app.ui.theme.VellaVikSurface
import com.vellavik.app.ui.theme.VellaVikSurfaceHigh
import com.vellavik.app.viewmodel.UiState

/**
 * Holds no artist data of its own: all artists, favourites, refresh status and the selected
 * artist's tracks come from uiState. Every user action is sent out through the callbacks, so the
 * screen only filters and lays out what it is given.
 */
@Composable
fun DiscoverScreen(
    uiState: UiState,
    currentTrack: Track?,
    onArtistSelected: (Artist) -> Unit,
    onClearArtist: () -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onFavouriteToggle: (Artist) -> Unit,
    modifier: Modifier = Modifier
) {
    // Plain remember keeps the query across recompositions. It is reset when DiscoverScreen leaves
    // composition or the activity is recreated.
    var searchQuery by remember { mutableStateOf("") }

    // Filter artists client-side as user types
    val filteredArtists = remember(uiState.discoverArtists, searchQuery) {
        // The filter re-runs only when the artist list or the query changes. A blank or
        // whitespace-only query returns the list as is. Otherwise an artist matches if its name,
        // city or any genre contains the query, ignoring case. For example, "jazz" matches an
        // artist whose genres include "Acid Jazz".
        if (searchQuery.isBlank()) uiState.discoverArtists
        else uiState.discoverArtists.filter { artist ->
            artist.name.contains(searchQuery, ignoreCase = true) ||
            artist.city.contains(searchQuery, ignoreCase = true) ||
            artist.genres.any { it.contains(searchQuery, ignoreCase = true) }
        }
    }

    Column(modifier = modifier.fillMaxSize().background(VellaVikBlack)) {
        // Header
        Column(modifier = Modifier
            .fillMaxWidth()
            .background(VellaVikSurface)
            .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_logo),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Discover", style = MaterialTheme.typography.displayLarge, color = VellaVikOnBackground)
                }
                // The spinner sits on the right of the header row because of SpaceBetween, and
                // appears only while uiState.isRefreshing is true.
                if (uiState.isRefreshing) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = VellaVikOrange, strokeWidth = 2.dp)
                }
            }
            // Counts the filtered list, not the full one. With 40 artists and a query matching 3
            // of them, this reads "3 artists on the network".
            Text(
                "${filteredArtists.size} artists on the network",
                style = MaterialTheme.typography.bodyMedium,
                color = VellaVikMuted
            )

            Spacer(Modifier.height(12.dp))

            // The trailing clear button uses isNotEmpty, while the filter uses isBlank. A query of
            // only spaces therefore shows the clear button even though nothing is filtered.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search artists, genre, location…") },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = VellaVikMuted) },
                trailingIcon = if (searchQuery.isNotEmpty()) {{
                    // Emptying the query restores the full list and makes the favourites section
                    // visible again.
                    IconButton(onClick = { searchQuery = "" }) {
                        Icon(Icons.Default.Close, null, tint = VellaVikMuted, modifier = Modifier.size(18.dp))
                    }
                }} else null,
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = VellaVikOnBackground,
                    unfocusedTextColor = VellaVikOnBackground,
                    cursorColor = VellaVikOrange,
                    focusedBorderColor = VellaVikOrange,
                    unfocusedBorderColor = VellaVikSubtle,
                    focusedContainerColor = VellaVikSurfaceHigh,
                    unfocusedContainerColor = VellaVikSurfaceHigh,
                )
            )
        }

        // One nullable id means at most one artist is expanded at a time. Expanding another artist
        // replaces the id, which collapses the previous row.
        var expandedArtistId by remember { mutableStateOf<String?>(null) }

        // The empty message is held back during a refresh, so an empty list that is still loading
        // shows the (possibly empty) LazyColumn instead. The text depends on whether a query is
        // active, and it echoes the query back.
        if (filteredArtists.isEmpty() && !uiState.isRefreshing) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (searchQuery.isBlank()) "No artists discovered yet\nPull down to refresh"
                    else "No results for \"$searchQuery\"",
                    color = VellaVikMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Show favourites first if not searching
                if (uiState.favouriteArtists.isNotEmpty() && searchQuery.isBlank()) {
                    item {
                        Text(
                            "FAVOURITES",
                            style = MaterialTheme.typography.labelLarge,
                            color = VellaVikOrange,
                            modifier = Modifier.padding(start = 8.dp, top = 4.dp, bottom = 4.dp)
                        )
                    }
                    // Keys get a "fav_" prefix because the same artist also appears in the main
                    // list keyed by its bare id, and LazyColumn keys must be unique. A click first
                    // toggles expandedArtistId and then checks the new value. Expanding calls
                    // onArtistSelected and collapsing calls onClearArtist. These cards have no
                    // track panel of their own, so expanding one opens the panel under that
                    // artist's row in the main list.
                    items(uiState.favouriteArtists, key = { "fav_${it.id}" }) { artist ->
                        ArtistCard(
                            artist = artist,
                            onClick = {
                                expandedArtistId = if (expandedArtistId == artist.id) null else artist.id
                                if (expandedArtistId == artist.id) onArtistSelected(artist) else onClearArtist()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            showFavouriteButton = true,
                            onFavouriteToggle = { onFavouriteToggle(artist) }
                        )
                    }
                    item {
                        Text(
                            "ALL ARTISTS",
                            style = MaterialTheme.typography.labelLarge,
                            color = VellaVikMuted,
                            modifier = Modifier.padding(start = 8.dp, top = 8.dp, bottom = 4.dp)
                        )
                    }
                }

                // Keys are artist ids, so two artists sharing an id in discoverArtists would break
                // the LazyColumn's unique-key rule.
                items(filteredArtists, key = { it.id }) { artist ->
                    val isExpanded = expandedArtistId == artist.id
                    // Tracks are shown only when this row is expanded and uiState already reports
                    // this artist as selected. Until the caller's state catches up, the previous
                    // artist's tracks are not shown under the new row.
                    val tracks = if (isExpanded && uiState.selectedArtist?.id == artist.id)
                        uiState.selectedArtistTracks else emptyList()

                    Column(modifier = Modifier) {
                        // isExpanded was read when this item was composed, so the click toggles
                        // according to the state visible at that moment and notifies the caller to
                        // match.
                        ArtistCard(
                            artist = artist,
                            onClick = {
                                if (isExpanded) {
                                    expandedArtistId = null; onClearArtist()
                                } else {
                                    expandedArtistId = artist.id; onArtistSelected(artist)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            showFavouriteButton = true,
                            onFavouriteToggle = { onFavouriteToggle(artist) }
                        )

                        // Track list (animated expand)
                        AnimatedVisibility(
                            visible = isExpanded,
                            enter = expandVertically(),
                            exit = shrinkVertically()
                        ) {
                            // Only the bottom corners are rounded (the order is top-start,
                            // top-end, bottom-end, bottom-start). This lets the panel join the
                            // card above it without a visible seam.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(0.dp, 0.dp, 8.dp, 8.dp))
                                    .background(VellaVikSurface)
                            ) {
                                // An empty track list shows a loading spinner. This covers the
                                // time between selecting an artist and selectedArtistTracks
                                // arriving for it.
                                if (tracks.isEmpty()) {
                                    Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                                        CircularProgressIndicator(Modifier.size(20.dp), color = VellaVikOrange, strokeWidth = 2.dp)
                                    }
                                } else {
                                    // Every track passes the whole list to onPlayTrack as context.
                                    // The highlight compares ids with currentTrack, so it follows
                                    // whichever track is playing, even if that track came from
                                    // another artist.
                                    tracks.forEach { track ->
                                        TrackCard(
                                            track = track,
                                            isCurrent = currentTrack?.id == track.id,
                                            onClick = { onPlayTrack(track, tracks) }
                                        )
                                        // The divider is indented 72dp from the start and is drawn
                                        // after every track, including the last one.
                                        HorizontalDivider(
                                            modifier = Modifier.padding(start = 72.dp),
                                            color = VellaVikSubtle.copy(alpha = 0.4f)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
