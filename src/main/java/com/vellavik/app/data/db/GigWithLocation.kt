package com.vellavik.app.data.db

import androidx.room.Embedded
import com.vellavik.app.data.db.entities.GigEntity

/** Gig joined with the name and lat/lng of its artist. */
data class GigWithLocation(
    @Embedded val gig: GigEntity,
    val artistName: String,
    val lat: Double,
    val lng: Double,
)
