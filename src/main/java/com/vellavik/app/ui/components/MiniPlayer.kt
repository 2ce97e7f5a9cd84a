/*
 * Shows a one-line bar for the current track of a PlayerState, with previous, play/pause and next
 * buttons. It holds no state of its own: every button only calls the supplied callback, and the
 * play/pause icon reflects ps.isPlaying. When the state has no current track the composable
 * returns before emitting anything, so the bar disappears from the layout.
 */
package com.vellavik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.model.PlayerState
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSurfaceHigh

/** The current track with previous, play/pause and next; nothing while no track is set. */
@Composable
fun MiniPlayer(
    ps: PlayerState,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    // currentTrack is null for the default index of -1 or any out-of-range index, which is when
    // the bar is left out.
    val track = ps.currentTrack ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(VellaVikSurfaceHigh)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the text opens the player only when onOpen is given; with null the column is not
        // clickable at all.
        Column(
            Modifier
                .weight(1f)
                .clickable(enabled = onOpen != null) { onOpen?.invoke() },
        ) {
            // Long titles are cut to one line with an ellipsis; the artist line below is also held
            // to one line.
            Text(track.title, color = VellaVikOnBackground, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artistName, color = VellaVikMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        IconButton(onClick = onPrev) { Icon(Icons.Filled.SkipPrevious, "Previous", tint = VellaVikOnBackground) }
        // Icon and spoken label switch together with isPlaying, so the button always shows the
        // action a tap will take.
        IconButton(onClick = onPlayPause) {
            Icon(
                if (ps.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (ps.isPlaying) "Pause" else "Play",
                tint = VellaVikOrange,
            )
        }
        IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "Next", tint = VellaVikOnBackground) }
    }
}
