/*
 * Wraps the list of gigs carried by one response.
 */
package com.vellavik.app.network

data class GigsResponse(val gigs: List<GigInfo>)
