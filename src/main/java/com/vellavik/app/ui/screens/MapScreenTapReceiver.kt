/*
 * Resolves a confirmed single map tap to artists by projecting the tap and each candidate
 * coordinate to screen pixels and keeping those within tapThresholdPx. Candidates are artists in
 * nodes mode, or gigs mapped to their artists in gigs mode. One hit is selected directly, while
 * several are handed to selectionCandidates for a choice.
 */
package com.vellavik.app.ui.screens

import android.graphics.Point
import androidx.compose.runtime.MutableState
import com.vellavik.app.data.model.Artist
import com.vellavik.app.viewmodel.MapMode
import com.vellavik.app.viewmodel.UiState
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import kotlin.math.sqrt

internal class MapScreenTapReceiver(
    private val map: MapView,
    private val uiState: UiState,
    private val onArtistSelected: (Artist) -> Unit,
    private val selectionCandidates: MutableState<List<Artist>>,
    private val tapThresholdPx: Float,
    private val openedViaGig: MutableState<Boolean>,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        p ?: return false
        val projection = map.projection
        val tapPx = projection.toPixels(p, null)

        fun withinThreshold(
            lat: Double,
            lng: Double,
        ): Boolean {
            val markerPx = projection.toPixels(GeoPoint(lat, lng), null)
            val dx = (tapPx.x - markerPx.x).toFloat()
            val dy = (tapPx.y - markerPx.y).toFloat()
            // Straight-line pixel distance: with a 48px threshold, an offset of 30px across and
            // 40px down gives 50 and misses.
            return sqrt((dx * dx + dy * dy).toDouble()) <= tapThresholdPx
        }
        val hits =
            when (uiState.mapMode) {
                MapMode.NODES -> uiState.artists.filter { withinThreshold(it.lat, it.lng) }
                MapMode.GIGS -> {
                    // Gigs whose artistId matches no artist are dropped, and several nearby gigs
                    // by one artist count as one hit.
                    uiState.gigs
                        .filter { withinThreshold(it.lat, it.lng) }
                        .mapNotNull { gwa -> uiState.artists.firstOrNull { it.id == gwa.gig.artistId } }
                        .distinctBy { it.id }
                }
            }
        // Set before onArtistSelected in the single-hit branch.
        openedViaGig.value = uiState.mapMode == MapMode.GIGS
        // With no hits the tap is reported unhandled and selectionCandidates keeps its old value.
        return when (hits.size) {
            0 -> {
                false
            }

            1 -> {
                onArtistSelected(hits[0])
                true
            }

            else -> {
                selectionCandidates.value = hits
                true
            }
        }
    }

    override fun longPressHelper(p: GeoPoint?): Boolean = false
}
