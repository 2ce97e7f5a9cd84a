/*
 * Pairs a gig with an artist name and a latitude/longitude point.
 */
package com.vellavik.app.data.model

data class GigMapEntry(val gig: Gig, val artistName: String, val lat: Double, val lng: Double)
