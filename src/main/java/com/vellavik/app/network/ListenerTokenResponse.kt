package com.vellavik.app.network

/** An encoded listener token and its expiry in epoch seconds. */
data class ListenerTokenResponse(val token: String, val expiresAt: Long)
