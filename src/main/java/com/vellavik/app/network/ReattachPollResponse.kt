/*
 * Poll reply carrying a status string and a token that may be null.
 */
package com.vellavik.app.network

data class ReattachPollResponse(
    val status: String,
    val token: String?,
)
