package com.vellavik.app.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.vellavik.app.data.MapTheme
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.Track
import com.vellavik.app.ui.theme.VellaVikBlack
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikRed
import com.vellavik.app.ui.theme.VellaVikSubtle
import com.vellavik.app.ui.theme.VellaVikSurface
import com.vellavik.app.viewmodel.MapMode
import com.vellavik.app.viewmodel.UiState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

@Composable
fun MapScreen(
    uiState: UiState,
    track: Track?,
    mapTheme: MapTheme,
    onArtistSelected: (Artist) -> Unit,
    onClearArtist: () -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onRadiusChange: (Float) -> Unit,
    onCentreChanged: (Double, Double) -> Unit,
    onCentreOnUser: () -> Unit,
    onFavouriteToggle: (Artist) -> Unit,
    onThemeChange: (MapTheme) -> Unit,
    onMapModeChange: (MapMode) -> Unit,
    miniPlayerHeight: Dp = 0.dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density             = context.resources.displayMetrics.density
    // Dots are rebuilt only when density or theme changes. The 0xFF… literals exceed Int range and
    // are Longs; toInt keeps the same ARGB bits.
    val nodeColour          = remember(density, mapTheme) { makeDot(context.resources, density, mapTheme, 0xFFE85D26.toInt()) }
    val nodeFadingColour    = remember(density, mapTheme) { makeDot(context.resources, density, mapTheme, 0xFF888888.toInt()) }
    val gigColour           = remember(density, mapTheme) { makeDot(context.resources, density, mapTheme, 0xFF3B82F6.toInt()) }
    // Keyed on density alone, so a theme change does not rebuild the crosshair.
    val crosshair           = remember(density) { makeCrosshair(context.resources, density) }

    val mapViewRef              = remember { mutableStateOf<MapView?>(null) }
    val openedViaGigState       = remember { mutableStateOf(false) }
    // updateMapView gets the state object so it can set this flag; the sheet then receives 2 when
    // it is true, otherwise 0.
    var openedViaGigCard        by openedViaGigState  // true when card was opened by tapping a gig pin
    // Latest centre callback, read by the long-press overlay
    val onCentreRef          = remember { mutableStateOf(onCentreChanged) }
    // Runs after every successful composition, so the overlay, built once, always reads the latest
    // centre callback without being recreated.
    SideEffect { onCentreRef.value = onCentreChanged }
    // A one-slot mutable box shared with updateMapView; writing to it never triggers
    // recomposition, unlike state. It starts at -1.
    val centreMarkerRef      = remember { intArrayOf(-1) }
    // Bound to the main looper, so anything posted through it runs on the UI thread.
    val handler        = remember { Handler(Looper.getMainLooper()) }

    // Remembered once, so it holds the ref rather than the lambda; a captured lambda would stay
    // the one from the first composition.
    val overlay = remember { LpOverlay(handler, onCentreRef) }

    val selectionCandidates = remember { mutableStateOf<List<Artist>>(emptyList()) }

    LaunchedEffect(Unit) { }

    Box(modifier = modifier.fillMaxSize().background(VellaVikBlack)) {
        // The factory runs once per view; update runs again on recomposition, so everything driven
        // by state must be applied in updateMapView.
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    setMultiTouchControls(true); setMaxZoomLevel(16.0); controller.setZoom(6.0)
                    // Initial view only; later camera changes come through updateMapView.
                    controller.setCenter(GeoPoint(51.5, -0.12))
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                updateMapView(
                    mapViewRef, mapTheme, density, uiState,
                    centreMarkerRef, overlay, onArtistSelected, selectionCandidates,
                    openedViaGigState, crosshair,
                    nodeFadingColour, nodeColour, gigColour, view
                )
            }
        )

        Column(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(VellaVikSurface.copy(alpha = 0.92f))
                .padding(12.dp)
        ) {
            // Radius label + marker count on the same row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // toInt truncates, so 37.8 km shows as "37km".
                Text("Radius: ${uiState.radiusKm.toInt()}km", color = VellaVikOnBackground, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (uiState.mapMode == MapMode.NODES) "${uiState.artists.size} nodes"
                    else "${uiState.gigs.size} gigs",
                    color = VellaVikOrange,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The slider only emits values in 10..200, so onRadiusChange never receives a radius
            // outside that range.
            Slider(
                value = uiState.radiusKm, onValueChange = onRadiusChange,
                modifier = Modifier.fillMaxWidth(), valueRange = 10f..200f,
                colors = SliderDefaults.colors(
                    thumbColor = VellaVikOrange,
                    activeTrackColor = VellaVikOrange,
                    inactiveTrackColor = VellaVikSubtle
                )
            )
            if (uiState.dhtStatus == "scanning") {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(2.dp),
                    color = VellaVikOrange,
                    trackColor = VellaVikSubtle
                )
                Text(
                    "Scanning DHT network…",
                    color = VellaVikMuted,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // Shown in every state except "idle", including while scanning, whenever no IPv4 nodes
            // are reachable.
            if (!uiState.dhtHasIpv4 && uiState.dhtStatus != "idle") {
                Text(
                    "DHT: carrier blocking UDP — only IPv6 nodes reachable",
                    color = VellaVikRed.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // Shown only when both positions are known and differ. Equality is exact, so any
            // nonzero difference in lat or lng shows the hint.
            if (uiState.centreLat != null &&
                uiState.userLat != null &&
                (uiState.centreLat != uiState.userLat || uiState.centreLng != uiState.userLng)
            ) {
                Text(
                    "Centre pinned — hold 2s to repin",
                    color = VellaVikMuted,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }

        // Top-right map controls: mode picker stacked above the theme picker
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(12.dp),
            horizontalAlignment = Alignment.End
        ) {
            ModePickerPill(uiState.mapMode, onMapModeChange)
            Spacer(modifier = Modifier.height(8.dp))
            ThemePickerPill(mapTheme, onThemeChange)
        }

        // Centre-on-user FAB — hidden while a card is open
        if (uiState.selectedArtist == null) {
            FloatingActionButton(
                onClick = onCentreOnUser,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = miniPlayerHeight + 16.dp),
                containerColor = VellaVikOrange,
                contentColor = VellaVikBlack
            ) { }
        }

        // Card for the selected artist, anchored to the bottom
        uiState.selectedArtist?.let { artist ->
            ArtistSheet(
                artist,
                uiState.selectedArtistTracks,
                uiState.selectedArtistGigs,
                uiState.selectedArtistTipConfig,
                uiState.gigsLoading,
                track,
                if (openedViaGigCard) 2 else 0,
                miniPlayerHeight,
                remember(onClearArtist) {
                    {
                        // Reset before clearing, so the next card opens with 0 unless a gig pin
                        // sets the flag again.
                        openedViaGigCard = false
                        onClearArtist()
                    }
                },
                onPlayTrack,
                { onFavouriteToggle(artist) },
                Modifier.align(Alignment.BottomCenter)
            )
        }

        // Picker shown when several artists are candidates for a tap
        if (selectionCandidates.value.isNotEmpty()) {
            ArtistSelectionDialog(
                artists  = selectionCandidates.value,
                onSelect = remember(onArtistSelected) { { artist ->
                    selectionCandidates.value = emptyList()
                    // Candidates are cleared first so the dialog closes before the selection is
                    // forwarded.
                    onArtistSelected(artist)
                } },
                onDismiss = remember { { selectionCandidates.value = emptyList() } }
            )
        }
    }
}
