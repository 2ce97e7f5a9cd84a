/*
 * Wraps the track list a node returns from its api/tracks endpoint.
 */
package com.vellavik.app.network

data class PiTracksResponse(val tracks: List<TrackInfo>)
