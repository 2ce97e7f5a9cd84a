/*
 * Holds one immutable snapshot of screen state: artist and chart lists, the selected artist's
 * details, map view settings and network status. Every field has a default, so an empty state
 * needs no arguments, and as a data class a changed state can be derived with copy.
 */
package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.Gig
import com.vellavik.app.data.model.GigMapEntry
import com.vellavik.app.data.model.Track
import com.vellavik.app.network.TipConfig

/**
 * Defaults describe a cold start: empty lists, nothing selected, map in NODES mode with a 100 km
 * radius, and an idle status with no error.
 */
data class UiState(
    val artists: List<Artist> = emptyList(),
    val chartTracks: List<Track> = emptyList(),
    val discoverArtists: List<Artist> = emptyList(),
    val favouriteArtists: List<Artist> = emptyList(),
    val selectedArtist: Artist? = null,
    val selectedArtistTracks: List<Track> = emptyList(),
    val selectedArtistIsOffline: Boolean = false,
    val selectedArtistGigs: List<Gig> = emptyList(),
    val selectedArtistTipConfig: TipConfig? = null,
    val gigsLoading: Boolean = false,
    val mapMode: MapMode = MapMode.NODES,
    val gigs: List<GigMapEntry> = emptyList(),
    val userLat: Double? = null,
    val userLng: Double? = null,
    /** Map centre coordinates; null when unset. */
    val centreLat: Double? = null,
    val centreLng: Double? = null,
    /** Search radius in km. */
    val radiusKm: Float = 100f,
    /** Counter for recentre requests. */
    val centreRequest: Int = 0,
    val isRefreshing: Boolean = false,
    val dhtStatus: String = "idle",
    val dhtHasIpv4: Boolean = true,
    val error: String? = null,
)
