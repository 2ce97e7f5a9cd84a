/*
 * Carries a checkout email plus success and cancel return URLs, both defaulted.
 */
package com.vellavik.app.network

data class CheckoutRequest(
    val email: String,
    val successUrl: String = "vellavik://subscribe/success",
    val cancelUrl: String = "vellavik://subscribe/cancel",
)
