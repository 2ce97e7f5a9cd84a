/*
 * Renders a map of nearby artists or gigs inside a radius ring, with Compose controls laid over it
 * and a bottom sheet for the chosen artist. MapScreen changes no app data itself: radius, centre,
 * mode, theme, favourite and playback changes all leave through its callbacks, and the screen only
 * redraws from the next uiState it receives. On every AndroidView update pass, applyOverlays
 * clears the osmdroid MapView's overlays and rebuilds them from that state. A few remembered
 * objects outlive those rebuilds and are handed down by reference: the recentre box, the tap
 * selection candidates, the gig-tap flag, the last applied theme and the long-press overlay.
 * ArtistSheet then shows tracks, albums and gigs for the selected artist, with tip chips whose
 * URLs tipAmountClick builds.
 */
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
import com.vellavik.app.data.model.Album
import com.vellavik.app.ui.components.TrackCard
import android.content.Context
import android.net.Uri
import androidx.compose.material.icons.filled.MyLocation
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
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.clickable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlin.math.hypot
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.scale
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.mutableIntStateOf
import com.vellavik.app.data.model.Gig
import com.vellavik.app.data.model.toAlbums
import com.vellavik.app.network.TipConfig
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import com.vellavik.app.ui.theme.VellaVikGreen
import androidx.compose.material3.FilledTonalButton
import androidx.compose.ui.text.style.TextOverflow
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The map view is an imperative osmdroid object, so it is rebuilt in the update block, while the
 * Compose parts are drawn over it in order: the control panel, the pickers, the FAB, the sheet and
 * then the dialog. Later children of the Box sit on top of earlier ones. miniPlayerHeight raises
 * the FAB and adds bottom space to the sheet, so neither is hidden under the mini player.
 */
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
    // Each dot is remembered on both density and mapTheme, so a theme change rebuilds all three
    // bitmaps, since their border depends on the theme. Other recompositions reuse the same
    // drawables. The crosshair depends on density only.
    val artistDotFresh      = remember(density, mapTheme) { makeDot(context.resources, density, mapTheme, 0xFFE85D26.toInt()) }
    val artistDotStale      = remember(density, mapTheme) { makeDot(context.resources, density, mapTheme, 0xFF888888.toInt()) }
    val gigDot              = remember(density, mapTheme) { makeDot(context.resources, density, mapTheme, 0xFF3B82F6.toInt()) }
    val crosshair           = remember(density) { makeCrosshair(context.resources, density) }

    val mapViewRef              = remember { mutableStateOf<MapView?>(null) }
    val openedViaGigState       = remember { mutableStateOf(false) }
    // applyOverlays gets the state object so it can set this flag; the sheet then receives 2 when
    // it is true, otherwise 0.
    var openedViaGigCard        by openedViaGigState  // true when card was opened by tapping a gig pin
    // Latest centre callback, read by the long-press overlay
    val onCentreRef          = remember { mutableStateOf(onCentreChanged) }
    // SideEffect runs after every successful composition, so the ref always holds the newest
    // onCentreChanged. The long-press overlay is created once with this ref, so reading through
    // the ref is how a newer callback reaches it.
    SideEffect { onCentreRef.value = onCentreChanged }
    // A one-slot mutable box shared with applyOverlays; writing to it never triggers
    // recomposition, unlike state. It starts at -1.
    val recentre             = remember { intArrayOf(-1) }
    // A single main-looper Handler is kept for the screen's lifetime and given to the long-press
    // overlay.
    val handler        = remember { Handler(Looper.getMainLooper()) }

    // This overlay is remembered once and re-added by every applyOverlays call after the overlay
    // list is cleared. Its handler and callback ref therefore carry over from one map rebuild to
    // the next.
    val longPressOverlay = remember { MapLongPressOverlay(handler, onCentreRef) }

    // A non-empty list opens ArtistSelectionDialog further down. Both selecting an artist and
    // dismissing the dialog reset it to empty, which closes the dialog.
    val selectionCandidates = remember { mutableStateOf<List<Artist>>(emptyList()) }
    // This starts as null, so the first applyOverlays call always sets a tile source, whatever the
    // theme is.
    val lastAppliedTheme = remember { mutableStateOf<MapTheme?>(null) }

    // Keyed on Unit, this runs once when MapScreen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { setMapUserAgent() }

    Box(modifier = modifier.fillMaxSize().background(VellaVikBlack)) {
        // The factory runs once per view; update runs again on recomposition, so everything driven
        // by state must be applied in applyOverlays.
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    // Zoom 6 is only the opening level; the cap of 16 limits how far the user can
                    // zoom in.
                    setMultiTouchControls(true); setMaxZoomLevel(16.0); controller.setZoom(6.0)
                    // Initial view only; later camera changes come through applyOverlays.
                    controller.setCenter(GeoPoint(51.5, -0.12))
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                mapViewRef.value = view
                applyOverlays(
                    view, uiState, mapTheme, density, onArtistSelected,
                    recentre, selectionCandidates, openedViaGigState, lastAppliedTheme,
                    longPressOverlay, crosshair, artistDotStale, artistDotFresh, gigDot
                )
            }
        )

        // This translucent panel for radius and network status sits over the top of the map, below
        // the status bar.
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
                // toInt truncates, so a radius of 57.8 is shown as "57km".
                Text("Radius: ${uiState.radiusKm.toInt()}km", color = VellaVikOnBackground, style = MaterialTheme.typography.titleMedium)
                // The count follows the active mode: the artist list in NODES mode, the gig list
                // otherwise.
                Text(
                    if (uiState.mapMode == MapMode.NODES) "${uiState.artists.size} nodes"
                    else "${uiState.gigs.size} gigs",
                    color = VellaVikOrange,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The slider is bound to uiState.radiusKm and reports every drag step through
            // onRadiusChange. The thumb only moves once the caller feeds the new radius back in
            // state, and the range keeps values between 10 and 200 km.
            Slider(
                value = uiState.radiusKm, onValueChange = onRadiusChange,
                modifier = Modifier.fillMaxWidth(), valueRange = 10f..200f,
                colors = SliderDefaults.colors(
                    thumbColor = VellaVikOrange,
                    activeTrackColor = VellaVikOrange,
                    inactiveTrackColor = VellaVikSubtle
                )
            )
            // This is an exact string match; any other status value hides both the bar and the
            // label.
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
            // The warning shows whenever dhtHasIpv4 is false and the status is anything other than
            // exactly "idle", scanning included.
            if (!uiState.dhtHasIpv4 && uiState.dhtStatus != "idle") {
                Text(
                    "DHT: carrier blocking UDP — only IPv6 nodes reachable",
                    color = VellaVikRed.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // The hint needs both latitudes to be known, then compares the centre with the user
            // position by exact Double equality. For example, a centre of (51.5, -0.12) against a
            // user position of (51.5, -0.13) counts as pinned.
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
            // Both pickers only report the chosen value. The highlight follows uiState.mapMode and
            // mapTheme as they are passed back in.
            ModePickerPill(uiState.mapMode, onMapModeChange)
            Spacer(modifier = Modifier.height(8.dp))
            ThemePickerPill(mapTheme, onThemeChange)
        }

        // Centre-on-user FAB — hidden while a card is open
        if (uiState.selectedArtist == null) {
            // The bottom padding adds miniPlayerHeight to 16dp; a 64dp player gives 80dp, so the
            // button clears the mini player.
            FloatingActionButton(
                onClick = onCentreOnUser,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = miniPlayerHeight + 16.dp),
                containerColor = VellaVikOrange,
                contentColor = VellaVikBlack
            ) { Icon(Icons.Filled.MyLocation, "Centre on my location") }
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
                        // The gig flag is reset first, so the next sheet opens on tab 0 unless the
                        // flag is set again through the state handed to the tap receiver. The
                        // lambda is remembered on onClearArtist, so the sheet gets a stable
                        // instance across recompositions.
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
            // Candidates arrive through the state handed to MapScreenTapReceiver. Picking a row
            // clears the list before forwarding the artist, so the dialog closes as the selection
            // is made.
            ArtistSelectionDialog(
                artists  = selectionCandidates.value,
                onSelect = remember(onArtistSelected) { { artist ->
                    selectionCandidates.value = emptyList()
                    onArtistSelected(artist)
                } },
                onDismiss = remember { { selectionCandidates.value = emptyList() } }
            )
        }
    }
}

/**
 * Rebuilds the whole overlay stack from state, in this order: tap receiver, radius ring, user
 * cross, one marker per artist or gig for the current mode, and finally the long-press overlay.
 * The mutable arguments carry state between calls. recentre keeps the last centreRequest the map
 * animated to, and lastAppliedTheme keeps the theme whose tiles are loaded. selectionCandidates
 * and openedViaGig are passed through to the tap receiver unchanged.
 */
private fun applyOverlays(
    map: MapView,
    state: UiState,
    mapTheme: MapTheme,
    density: Float,
    onArtistSelected: (Artist) -> Unit,
    recentre: IntArray,
    selectionCandidates: MutableState<List<Artist>>,
    openedViaGig: MutableState<Boolean>,
    lastAppliedTheme: MutableState<MapTheme?>,
    longPressOverlay: Overlay,
    centerCross: BitmapDrawable,
    artistDotStale: BitmapDrawable,
    artistDotFresh: BitmapDrawable,
    gigDot: BitmapDrawable,
) {
    // Only swap the tile source when the theme changed.
    if (lastAppliedTheme.value != mapTheme) {
        lastAppliedTheme.value = mapTheme
        map.setTileSource(tileSourceFor(mapTheme))
    }

    // Clearing drops everything from the previous pass, the reused long-press overlay included,
    // which is re-added at the end. Without the clear, markers would pile up on every
    // recomposition.
    map.overlays.clear()
    // Tap handling: artists (or gig pins) within the hit radius of the tap are selected.
    val hitRadiusPx = 64f * density
    // The hit radius scales with density so taps cover the same physical size on any screen; at
    // density 3.0 it is 64 × 3.0 = 192 px. A new receiver is built each pass, so it is given the
    // current state.
    val tap = MapScreenTapReceiver(map, state, onArtistSelected, selectionCandidates, hitRadiusPx, openedViaGig)
    map.overlays.add(MapEventsOverlay(tap))

    // Radius ring around the chosen centre, falling back to the user's location.
    val ringLat = state.centreLat ?: state.userLat
    val ringLng = state.centreLng ?: state.userLng
    // Both coordinates must resolve before a ring is drawn. Latitude and longitude each fall back
    // separately, so with no centre and no user position there is no ring.
    if (ringLat != null && ringLng != null) {
        map.overlays.add(RadiusCircleOverlay(GeoPoint(ringLat, ringLng), state.radiusKm))
    }

    // Cross marker at the user's location.
    if (state.userLat != null && state.userLng != null) {
        val p = GeoPoint(state.userLat, state.userLng)
        // The user cross sits centred on the position rather than anchored at its bottom edge.
        map.overlays.add(Marker(map).apply {
            position = p
            icon = centerCross
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            // Returning true consumes a tap on the cross, so it does not fall through to the tap
            // receiver added earlier in the list.
            setOnMarkerClickListener { _, _ -> true }  // swallow tap
        })
        // Animation happens only when centreRequest differs from the last value seen. The box
        // starts at -1, so a first request of 0 animates and stores 0. Later passes with 0 leave
        // the camera alone, and a change to 1 animates again. Because this check sits inside the
        // user-location block, requests made while the position is unknown are not recorded.
        if (state.centreRequest != recentre[0]) {
            recentre[0] = state.centreRequest
            map.controller.animateTo(p)
        }
    }

    when (state.mapMode) {
        MapMode.NODES -> {
            // An artist counts as stale once seenAt is more than 30 × 60,000 ms (30 minutes)
            // before now. An artist seen 45 minutes ago gives 2,700,000 > 1,800,000, so it gets
            // the stale dot. Staleness is only worked out when applyOverlays runs, so a dot
            // changes colour on the next update, not at the 30-minute mark itself.
            state.artists.forEach { a ->
                val stale = System.currentTimeMillis() - a.seenAt > 30 * 60_000L
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(a.lat, a.lng)
                    icon = if (stale) artistDotStale else artistDotFresh
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // Returning false leaves the tap unconsumed, so it reaches the
                    // MapEventsOverlay, which selects by hit radius instead of by a per-marker
                    // listener.
                    setOnMarkerClickListener { _, _ -> false }
                })
            }
        }
        MapMode.GIGS -> {
            // Every gig gets the same dot; gigs have no stale state, unlike artists.
            state.gigs.forEach { g ->
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(g.lat, g.lng)
                    icon = gigDot
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    setOnMarkerClickListener { _, _ -> false }
                })
            }
        }
    }

    // Added last so it sits above the markers.
    map.overlays.add(longPressOverlay)
    // invalidate makes the view redraw with the rebuilt overlay list.
    map.invalidate()
}

/**
 * Maps each theme to an XYTileSource that serves 256-px PNG tiles for zooms 1 to 19 from a single
 * base URL. Each source has its own name.
 */
private fun tileSourceFor(theme: MapTheme): XYTileSource = when (theme) {
    MapTheme.DARK -> XYTileSource(
        "CartoDark", 1, 19, 256, ".png",
        arrayOf("https://a.basemaps.cartocdn.com/dark_all/")
    )
    MapTheme.LIGHT -> XYTileSource(
        "CartoLight", 1, 19, 256, ".png",
        arrayOf("https://a.basemaps.cartocdn.com/light_all/")
    )
    MapTheme.COLOURFUL -> XYTileSource(
        "CartoVoyager", 1, 19, 256, ".png",
        arrayOf("https://a.basemaps.cartocdn.com/rastertiles/voyager/")
    )
}

/**
 * Draws a filled disc with a ring, sized 14dp. px rounds to the nearest pixel. At density 3.0 the
 * bitmap is 42 px with radius 21, and the inner disc has radius 21 − 6 = 15. At density 2.75, 38.5
 * + 0.5 rounds to 39 px, giving radius 19.5 and inner radius 19.5 − 6 = 13.5.
 */
private fun makeDot(res: Resources, density: Float, theme: MapTheme, fill: Int): BitmapDrawable {
    val px = { v: Float -> (v * density + 0.5f).toInt() }
    val size = px(14f)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = size / 2f
    val cy = size / 2f
    val r = size / 2f
    // The border colour depends only on whether the theme is LIGHT; fill supplies the inner
    // colour.
    val border = (if (theme == MapTheme.LIGHT) 0xFF333333.toInt() else 0xFFFFFFFF.toInt())
    val p = Paint().apply { color = border; isAntiAlias = true }
    canvas.drawCircle(cx, cy, r, p)
    p.color = fill
    // The outer circle is painted first and then covered by the smaller fill circle, leaving a
    // ring 2dp wide.
    canvas.drawCircle(cx, cy, r - px(2f).toFloat(), p)
    return BitmapDrawable(res, bmp)
}

/**
 * A two-chip segmented control. Tapping a chip reports its mode even if that mode is already
 * selected.
 */
@Composable
private fun ModePickerPill(
    mode: MapMode,
    onModeChange: (MapMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50.dp))
            .background(VellaVikSurface.copy(alpha = 0.92f))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ModeChip("Nodes", mode == MapMode.NODES) { onModeChange(MapMode.NODES) }
        ModeChip("Gigs", mode == MapMode.GIGS) { onModeChange(MapMode.GIGS) }
    }
}

/**
 * clip comes before background and clickable, so both the fill and the press ripple follow the
 * rounded shape. Padding comes last, so the whole padded chip is tappable.
 */
@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50.dp))
            .background(if (selected) VellaVikOrange else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            label,
            color = if (selected) VellaVikBlack else VellaVikMuted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// ── Theme picker pill ─────────────────────────────────────────────────────────

@Composable
private fun ThemePickerPill(
    theme: MapTheme,
    onThemeChange: (MapTheme) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50.dp))
            .background(VellaVikSurface.copy(alpha = 0.92f))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each swatch is a fixed preview colour for its theme and reports that theme when tapped.
        ThemeSwatch(color = Color(0xFF111111), selected = theme == MapTheme.DARK,      onClick = { onThemeChange(MapTheme.DARK) })
        ThemeSwatch(color = Color(0xFFDDE0D8), selected = theme == MapTheme.LIGHT,     onClick = { onThemeChange(MapTheme.LIGHT) })
        ThemeSwatch(color = Color(0xFF4A90D9), selected = theme == MapTheme.COLOURFUL, onClick = { onThemeChange(MapTheme.COLOURFUL) })
    }
}

@Composable
private fun ThemeSwatch(color: Color, selected: Boolean, onClick: () -> Unit) {
    // The scale animates between 1.0 and 1.2 whenever the selection changes, instead of jumping.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.2f else 1.0f,
        label = "swatch"
    )
    // size comes before scale, so the layout stays 20dp while the selected swatch is drawn at 24dp
    // (20 × 1.2) without pushing its neighbours.
    Box(
        modifier = Modifier
            .size(20.dp)
            .scale(scale)
            .border(
                width = 2.dp,
                color = if (selected) VellaVikOrange else Color.White.copy(alpha = 0.18f),
                shape = CircleShape,
            )
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick),
    )
}

// ── Crosshair ─────────────────────────────────────────────────────────────────

// Four lines from the bitmap edges towards the centre, leaving a small gap in the middle.
private fun makeCrosshair(res: Resources, density: Float): BitmapDrawable {
    // At density 3.0 the bitmap is 120 px, the gap is 15 px and the stroke is 3 px. The horizontal
    // arms run 0–45 and 75–120 around the centre at 60, and the vertical arms do the same.
    val sizePx = (40 * density + 0.5f).toInt()
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val p = Paint().apply { color = 0xBBCCCCCC.toInt(); strokeWidth = 1f * density; isAntiAlias = true }
    val cx = sizePx / 2f; val cy = sizePx / 2f; val gap = 5f * density; val full = sizePx.toFloat()
    canvas.drawLine(0f, cy, cx - gap, cy, p); canvas.drawLine(cx + gap, cy, full, cy, p)
    canvas.drawLine(cx, 0f, cx, cy - gap, p); canvas.drawLine(cx, cy + gap, cx, full, p)
    return BitmapDrawable(res, bitmap)
}

/**
 * Builds the artist card: a header with favourite and close buttons, optional tip chips, three
 * tabs, and a fixed-height content box. initialTab selects the starting tab; MapScreen passes 2
 * (Gigs) or 0 (Tracks). onClose and onFavourite are forwarded straight to the header buttons.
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
    // The tab is keyed on artist.id and initialTab, so switching to another artist, or reopening
    // through a gig pin, resets it. Otherwise it keeps the user's choice across recompositions.
    var selectedTab by remember(artist.id, initialTab) { mutableIntStateOf(initialTab) }
    // Albums are regrouped only when the tracks list instance changes.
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
            Column(Modifier.weight(1f)) {
                Text(artist.name, style = MaterialTheme.typography.titleLarge, color = VellaVikOnBackground)
                if (artist.genre.isNotBlank())
                    Text(artist.genre, style = MaterialTheme.typography.bodyMedium, color = VellaVikOrange)
                // The distance is truncated to one decimal place, not rounded: 3.47 becomes 34.7,
                // then 34, then "3.4km away".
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
                // There is one chip per configured amount, in list order. Amounts are in minor
                // units, and each chip's label and URL use the same value.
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
            Tab(selected = selectedTab == 2, onClick = { selectedTab = 2 },
                text = { Text("Gigs (${gigs.size})", color = if (selectedTab == 2) VellaVikOrange else VellaVikMuted) })
        }

        // The fixed 280dp height keeps the sheet the same size whichever tab is showing; each list
        // scrolls inside it.
        Box(Modifier.fillMaxWidth().height(280.dp)) {
            when (selectedTab) {
                // An empty track list shows a progress indicator here and on the Albums tab.
                0 -> if (tracks.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = VellaVikOrange)
                } else {
                    val hasStream = tracks.any { it.subscriptionRequired }
                    LazyColumn(Modifier.fillMaxSize()) {
                        addTrackItems(hasStream, tracks, currentTrack, onPlay)
                    }
                }
                1 -> if (tracks.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = VellaVikOrange)
                } else LazyColumn(Modifier.fillMaxSize()) {
                    addAlbumItems(albums, currentTrack, onPlay)
                }
                // Loading takes precedence, so "No upcoming gigs" appears only after loading has
                // finished with an empty list.
                2 -> when {
                    gigsLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = VellaVikOrange)
                    }
                    gigs.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text("No upcoming gigs", style = MaterialTheme.typography.bodyMedium, color = VellaVikMuted)
                    }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Each row gets ArtistSheetOpenUrl(ctx) as its ticket callback, which
                        // receives the gig's ticket URL.
                        items(gigs) { gig ->
                            GigRow(gig, ArtistSheetOpenUrl(ctx))
                            HorizontalDivider(color = VellaVikSubtle)
                        }
                    }
                }
            }
        }
        // The spacer matches the mini player's height, so the bottom of the tab content is not
        // covered by it.
        Spacer(Modifier.height(miniPlayerHeight))
    }
}

// Helpers behind the artist sheet's track and album lists, and the dialog that lets the user pick an artist.

private fun LazyListScope.addTrackItems(
    header: Boolean,
    tracks: List<Track>,
    currentTrack: Track?,
    onPlay: (Track, List<Track>) -> Unit
) {
    // When header is true, a "Songs" title goes above the tracks; ArtistSheet passes true if any
    // track has subscriptionRequired set.
    if (header) {
        item {
            Text("Songs", color = VellaVikOnBackground, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
        }
    }
    // onPlay gets the tapped track with the whole list as its queue.
    items(tracks) { track ->
        TrackCard(
            track = track,
            isCurrent = currentTrack?.id == track.id,
            onClick = { onPlay(track, tracks) }
        )
    }
}

private fun LazyListScope.addAlbumItems(
    albums: List<Album>,
    currentTrack: Track?,
    onPlay: (Track, List<Track>) -> Unit
) {
    // There is one lazy item per album; its card holds artwork, name, track count, a Play All
    // button and then every track.
    items(albums) { album ->
        Card(
            colors = CardDefaults.cardColors(containerColor = VellaVikSurface),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(model = album.artworkUrl, contentDescription = album.name, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(album.name, color = VellaVikOnBackground, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(album.tracks.size.toString() + " tracks", color = VellaVikMuted, style = MaterialTheme.typography.bodySmall)
                }
                // An album with no tracks makes this button do nothing; otherwise it starts the
                // album's first track with album.tracks as the queue.
                Button(
                    onClick = {
                        album.tracks.firstOrNull()?.let { onPlay(it, album.tracks) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = VellaVikGreen, contentColor = Color.Black)
                ) {
                    Text("Play All", fontWeight = FontWeight.ExtraBold)
                }
            }
            // Album tracks are composed all at once inside the card, not as lazy items, and each
            // plays with its album as the queue.
            album.tracks.forEach { track ->
                TrackCard(
                    track = track,
                    isCurrent = currentTrack?.id == track.id,
                    onClick = { onPlay(track, album.tracks) }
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
    // There is no confirm button. Choosing a row is the only way to select; the Close button, a
    // tap outside the dialog or back all call onDismiss.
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
                        // The small dot shows artist.online as one of two colours.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(if (artist.online) VellaVikGreen else VellaVikSubtle))
                        Column {
                            Text(artist.name, color = VellaVikOnBackground, style = MaterialTheme.typography.bodyMedium)
                            if (artist.genre.isNotBlank()) Text(artist.genre, color = VellaVikMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = VellaVikMuted)) { Text("Close") } },
        containerColor = VellaVikSurface
    )
}

@Composable
internal fun GigRow(gig: Gig, onGetTickets: (String) -> Unit) {
    // Falls back to the raw date string when it can't be parsed.
    val formattedDate = remember(gig.date) {
        runCatching {
            // LocalDate.parse accepts only ISO-8601 dates (year-month-day), and the MEDIUM
            // localized style follows the device's default locale. The result is remembered on
            // gig.date, so each distinct date is parsed once.
            LocalDate.parse(gig.date).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        }.getOrDefault(gig.date)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = gig.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = VellaVikOnBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = buildString {
                    append(formattedDate)
                    if (gig.venue.isNotBlank()) append(" · ${gig.venue}")
                    // The city is added only when it is non-blank and differs from the venue. With
                    // a blank venue and a city "X", the line reads "<date>, X"; when venue and
                    // city are the same string, it is shown once.
                    if (gig.city.isNotBlank() && gig.city != gig.venue) append(", ${gig.city}")
                },
                style = MaterialTheme.typography.labelSmall,
                color = VellaVikMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The price string is shown exactly as given, and only when it is non-null.
            gig.price?.let { price ->
                Text(
                    text = price,
                    style = MaterialTheme.typography.labelSmall,
                    color = VellaVikGreen
                )
            }
        }
        // The Tickets button, and the spacer before it, appear only when the gig has a ticket URL;
        // the URL is passed unchanged to onGetTickets.
        if (gig.ticketUrl != null) {
            Spacer(Modifier.width(8.dp))
            FilledTonalButton(
                onClick = { onGetTickets(gig.ticketUrl) },
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = VellaVikOrange.copy(alpha = 0.15f),
                    contentColor = VellaVikOrange
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                Text(
                    "Tickets",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/** Formats an amount given in minor units with its currency symbol. */
internal fun formatTipAmount(minor: Int, currency: String): String {
    // The currency code is matched case-insensitively, so "gbp" also gets "£". Unknown codes fall
    // back to the code as given plus a space, for example "SEK 19.99".
    val symbol = when (currency.uppercase()) {
        "EUR" -> "€"
        "GBP" -> "£"
        "USD" -> "$"
        else -> "$currency "
    }
    val major = minor / 100.0
    // Whole amounts drop the decimals: 500 in GBP gives "£5", while 250 in EUR gives "€2.50".
    // String.format uses the default locale, so the decimal separator can be a comma on some
    // devices.
    return if (minor % 100 == 0) "$symbol${minor / 100}" else "$symbol${"%.2f".format(major)}"
}

/** Opens the node's tip page for [amount] (minor units) in the browser. */
private fun tipAmountClick(cfg: TipConfig, amount: Int, context: Context) {
    // The amount and currency are appended as query parameters, keeping any query already on
    // cfg.url. For example, 300 in EUR adds amount=300&currency=EUR.
    val url = Uri.parse(cfg.url).buildUpon()
        .appendQueryParameter("amount", amount.toString())
        .appendQueryParameter("currency", cfg.currency)
        .build()
    // The built URL is handed as a string to ArtistSheetOpenUrl, the same opener the gig rows use
    // for ticket links.
    ArtistSheetOpenUrl(context).invoke(url.toString())
}
