package com.vellavik.app.data

/**
 * expiresAt holds epoch seconds; its default 0 is in the past, so a new state has no active token
 * and expiresInSeconds returns 0.
 */
data class SubscriptionState(
    val jwt: String? = null,
    val encodedToken: String? = null,
    val expiresAt: Long = 0L,
    val isCheckoutLoading: Boolean = false,
    val isActivating: Boolean = false,
    val isReattachLoading: Boolean = false,
    val isReattachEmailSent: Boolean = false,
    val isPollingReattach: Boolean = false,
    val reattachPollToken: String? = null,
    val error: String? = null,
) {
    /** Device is linked to an account (JWT present). */
    val isSubscribed: Boolean get() = jwt != null

    /** A valid activation token is currently stored. */
    val hasActiveToken: Boolean get() = encodedToken != null && nowSeconds() < expiresAt

    /** Seconds until expiry, 0 if already expired or no token. */
    val expiresInSeconds: Long get() = (expiresAt - nowSeconds()).coerceAtLeast(0)

    /**
     * Whole seconds, to match expiresAt.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000
}
