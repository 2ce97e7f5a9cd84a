/*
 * Artist identity decoded by Gson from a node's api/info reply; nullable fields may be absent.
 */
package com.vellavik.app.network

data class NodeInfoResponse(
    val id: String,
    val name: String,
    val bio: String?,
    val genre: String?,
    val lat: Double,
    val lng: Double,
    val publicKey: String,
    val tunnelUrl: String?,
    val avatarUrl: String?,
)
