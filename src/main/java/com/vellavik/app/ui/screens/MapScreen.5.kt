package com.vellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.Track
import com.vellavik.app.ui.theme.vellaVikGreen
import com.vellavik.app.ui.theme.vellaVikMuted
import com.vellavik.app.ui.theme.vellaVikOnBackground
import com.vellavik.app.ui.theme.vellaVikSubtle
import com.vellavik.app.ui.theme.vellaVikSurface

// Helpers behind the artist sheet's track and album lists, and the dialog that lets the user pick an artist.

private fun LazyListScope.addTrackItems(
    header: Boolean,
    tracks: List<Track>,
    currentTrack: Track?,
    onPlay: (Track, Int) -> Unit
) {
    if (header) {
        item {
            Text("Songs", color = vellaVikOnBackground, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
        }
    }
    // The index sent to onPlay is the first position equal to this track, so a duplicate entry
    // reports its earlier position; it can never be -1 because the track comes from the same list.
    items(tracks) { track ->
        TrackRow(
            track = track,
            isCurrent = currentTrack?.id == track.id,
            onClick = { onPlay(track, tracks.indexOf(track)) }
        )
    }
}

private fun LazyListScope.addAlbumItems(
    albums: List<Artist>,
    currentTrack: Track?,
    onPlay: (Track, Int) -> Unit
) {
    // Highlighting compares ids, so a null currentTrack highlights nothing.
    items(albums) { album ->
        Card(
            colors = CardDefaults.cardColors(containerColor = vellaVikSurface),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(model = album.image, contentDescription = album.title, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)))
                Spacer(Modifier.width(10.dp))
                // Weight 1 takes the leftover width so the Play All button stays at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(album.title, color = vellaVikOnBackground, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(album.tracks.size.toString() + " tracks", color = vellaVikMuted, style = MaterialTheme.typography.bodySmall)
                }
                // An album with no tracks makes this button do nothing; otherwise it starts the
                // album's first track at index 0 of album.tracks.
                Button(
                    onClick = {
                        album.tracks.firstOrNull()?.let { onPlay(it, 0) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = vellaVikGreen, contentColor = Color.Black)
                ) {
                    Text("Play All", fontWeight = FontWeight.ExtraBold)
                }
            }
            // Album tracks are composed all at once inside the card, not as lazy items, and each
            // index counts only within that album.
            album.tracks.forEachIndexed { index, track ->
                TrackRow(
                    track = track,
                    isCurrent = currentTrack?.id == track.id,
                    onClick = { onPlay(track, index) }
                )
            }
        }
    }
}

@Composable
private fun ArtistSelectionDialog(
    artists: List<Artist>,
    onSelect: (Artist) -> Unit,
    onDismiss: () -> Unit
) {
    // The empty confirm button leaves tapping a row as the only way to select; Close or tapping
    // outside calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Artists") },
        text = {
            Column {
                artists.forEach { artist ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(artist) }
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The dot is green only when the artist is online.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(if (artist.online) vellaVikGreen else vellaVikSubtle))
                        Column {
                            Text(artist.name, color = vellaVikOnBackground, style = MaterialTheme.typography.bodyMedium)
                            // A blank genre drops its line, so rows may differ in height.
                            if (artist.genre.isNotBlank()) Text(artist.genre, color = vellaVikMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = vellaVikMuted)) { Text("Close") } },
        containerColor = vellaVikSurface
    )
}
