package com.vellavik.app.ui.screens

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.MapTheme
import com.vellavik.app.data.model.Artist
import com.vellavik.app.ui.theme.VellaVikBlack
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSurface
import com.vellavik.app.viewmodel.MapMode
import com.vellavik.app.viewmodel.UiState
import kotlin.math.hypot
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

private fun applyOverlays(
    map: MapView,
    state: UiState,
    mapTheme: MapTheme,
    density: Float,
    onArtistSelected: (Artist) -> Unit,
    recentre: IntArray,
    selectionCandidates: MutableState<List<Artist>?>,
    openedViaGig: MutableState<Boolean>,
    lastAppliedTheme: MutableState<MapTheme>,
    lpOverlay: Overlay,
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

    // Overlays are rebuilt from scratch on every call, so anything not re-added below disappears.
    map.overlays.clear()
    // Tap handling: artists within the hit radius of the tap are selected.
    val hitRadiusPx = 64f * density
    val tap = object : MapEventsReceiver {
        override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
            if (p == null) return false
            val tapPx = map.projection.toPixels(p, null)
            val hits = state.artists.filter { a ->
                val px = map.projection.toPixels(GeoPoint(a.lat, a.lng), null)
                // Distances are measured in screen pixels, so the hit area stays the same size on
                // screen at every zoom; at density 2.0 the radius is 128 px.
                hypot((px.x - tapPx.x).toFloat(), (px.y - tapPx.y).toFloat()) <= hitRadiusPx
            }
            when {
                // One hit opens the artist directly; several hits are handed to the candidate list
                // for the user to choose.
                hits.size == 1 -> {
                    openedViaGig.value = false
                    onArtistSelected(hits[0])
                }
                hits.size > 1 -> {
                    openedViaGig.value = false
                    selectionCandidates.value = hits
                }
            }
            // A miss returns false, so an empty tap is not consumed.
            return hits.isNotEmpty()
        }

        override fun longPressHelper(p: GeoPoint?): Boolean = false
    }
    map.overlays.add(MapEventsOverlay(tap))

    // Radius ring around the chosen centre, falling back to the user's location.
    val ringLat = state.centreLat ?: state.userLat
    val ringLng = state.centreLng ?: state.userLng
    if (ringLat != null && ringLng != null) {
        map.overlays.add(RadiusCircleOverlay(GeoPoint(ringLat, ringLng), state.radiusKm))
    }

    // Cross marker at the user's location.
    if (state.userLat != null && state.userLng != null) {
        val p = GeoPoint(state.userLat, state.userLng)
        map.overlays.add(Marker(map).apply {
            position = p
            icon = centerCross
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setOnMarkerClickListener { _, _ -> true }  // swallow tap
        })
        // recentre[0] keeps the last centreRequest handled, so the camera animates once per new
        // request rather than on every overlay rebuild.
        if (state.centreRequest != recentre[0]) {
            recentre[0] = state.centreRequest
            map.controller.animateTo(p)
        }
    }

    // Only the current mode's markers are drawn; the other set is left off entirely.
    when (state.mapMode) {
        MapMode.NODES -> {
            state.artists.forEach { a ->
                val dotted = System.currentTimeMillis() - a.seenAt > 30 * 60_000L
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(a.lat, a.lng)
                    icon = if (dotted) artistDotStale else artistDotFresh
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // Returning false leaves the tap unconsumed so it reaches the tap handler,
                    // which picks among all nearby artists rather than just this marker.
                    setOnMarkerClickListener { _, _ -> false }
                })
            }
        }
        MapMode.GIGS -> {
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
    map.overlays.add(lpOverlay)
    map.invalidate()
}

/**
 * All themes use zoom 1 to 19 with 256 px PNG tiles from a single host.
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

private fun makeDot(res: Resources, density: Float, theme: MapTheme, fill: Int): BitmapDrawable {
    // Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 14 dp gives 38.5 +
    // 0.5, which truncates to 39.
    val px = { v: Float -> (v * density + 0.5f).toInt() }
    val size = px(14f)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = size / 2f
    val cy = size / 2f
    val r = size / 2f
    // The light theme gets a dark border for contrast; the others get white.
    val border = (if (theme == MapTheme.LIGHT) 0xFF333333.toInt() else 0xFFFFFFFF.toInt())
    val p = Paint().apply { color = border; isAntiAlias = true }
    canvas.drawCircle(cx, cy, r, p)
    p.color = fill
    // The fill is inset by 2 dp, leaving the border as a 2 dp ring.
    canvas.drawCircle(cx, cy, r - px(2f).toFloat(), p)
    return BitmapDrawable(res, bmp)
}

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
