/*
 * Holds the checkout reply, which is a session URL and a token string.
 */
package com.vellavik.app.network

data class CheckoutResponse(val sessionUrl: String, val token: String)
