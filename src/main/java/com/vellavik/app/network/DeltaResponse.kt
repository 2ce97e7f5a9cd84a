/*
 * Holds one delta batch of artist profiles, its count, server milliseconds and a more-pending
 * flag.
 */
package com.vellavik.app.network

data class DeltaResponse(
    val artists   : List<ArtistProfile>,
    val count     : Int,
    val serverMs  : Long,
    val hasMore   : Boolean,
)
