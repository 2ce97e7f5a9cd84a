/*
 * Reattach reply pairing a status string with a non-null poll token.
 */
package com.vellavik.app.network

data class ReattachResponse(
    val status: String,
    val pollToken: String,
)
