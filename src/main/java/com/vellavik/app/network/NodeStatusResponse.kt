/*
 * Carries an artist's online flag, last-seen value, endpoint URL and sequence number.
 */
package com.vellavik.app.network

data class NodeStatusResponse(
    val artistId: String,
    val online: Boolean,
    val lastSeen: String?,
    val endpointUrl: String,
    val seq: Int,
)
