/*
 * Holds one artist's profile: location as geohash and city, an endpoint URL, a public key, a
 * sequence number and a signature; `online` defaults to false.
 */
package com.vellavik.app.network

data class ArtistProfile(
    val id         : String,
    val name       : String,
    val bio        : String,
    val genres     : List<String>,
    val geohash    : String,
    val city       : String,
    val endpointUrl: String,
    val publicKey  : String,
    val seq        : Int,
    val signature  : String,
    val online     : Boolean = false,
)
