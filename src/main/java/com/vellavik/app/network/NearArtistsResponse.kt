/*
 * Holds one page of nearby artist profiles with total, limit and offset.
 */
package com.vellavik.app.network

data class NearArtistsResponse(
    val artists: List<ArtistProfile>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)
