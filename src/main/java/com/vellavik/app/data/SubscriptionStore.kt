/*
 * Keeps the device's JWT, encoded activation token and its expiry (epoch seconds) in a private
 * preferences file and mirrors them, with transient UI flags, in one StateFlow. Persisting setters
 * write with apply() and then replace the flow value through copy, so observers update at once
 * while the disk write finishes in the background. The UI helpers change only the flow, so their
 * flags and the error start at defaults after every process start.
 */
package com.vellavik.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton that persists subscription state in SharedPreferences and exposes
 * it as a StateFlow so the UI reacts to changes.
 */
class SubscriptionStore private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("vellavik_subscription", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(load())
    val state: StateFlow<SubscriptionState> = _state.asStateFlow()

    /** The stored encoded activation token, or null if absent or expired. */
    val currentToken: String?
        get() {
            val s = _state.value
            // Expiry is checked at read time. With expiresAt 1000, a read at second 999 returns
            // the token and one at 1000 returns null, yet the stale token stays stored until
            // clearToken runs.
            return if (s.encodedToken != null && System.currentTimeMillis() / 1000 < s.expiresAt)
                s.encodedToken else null
        }

    val jwt: String? get() = _state.value.jwt

    // ── Persistence ───────────────────────────────────────────────────────────

    private fun load() = SubscriptionState(
        jwt          = prefs.getString("jwt",           null),
        encodedToken = prefs.getString("encoded_token", null),
        expiresAt    = prefs.getLong("expires_at",       0L),
    )

    fun saveJwt(jwt: String) {
        prefs.edit().putString("jwt", jwt).apply()
        _state.value = _state.value.copy(jwt = jwt, error = null)
    }

    fun saveToken(encoded: String, expiresAt: Long) {
        prefs.edit()
            .putString("encoded_token", encoded)
            .putLong("expires_at", expiresAt)
            .apply()
        _state.value = _state.value.copy(
            encodedToken = encoded,
            expiresAt    = expiresAt,
            isActivating = false,
            error        = null,
        )
    }

    fun clearToken() {
        // Removes only the token and expiry; the JWT and UI flags are kept.
        prefs.edit().remove("encoded_token").remove("expires_at").apply()
        _state.value = _state.value.copy(encodedToken = null, expiresAt = 0L)
    }

    fun clear() {
        // Wipes every key in this preferences file, the JWT included, and resets every flag to its
        // default.
        prefs.edit().clear().apply()
        _state.value = SubscriptionState()
    }

    // ── UI state helpers ──────────────────────────────────────────────────────

    fun setCheckoutLoading(loading: Boolean) {
        _state.value = _state.value.copy(isCheckoutLoading = loading, error = null)
    }

    fun setActivating(activating: Boolean) {
        // Entering activation ends the checkout-loading phase but leaves any error in place.
        _state.value = _state.value.copy(isActivating = activating, isCheckoutLoading = false)
    }

    fun setReattachLoading(loading: Boolean) {
        _state.value = _state.value.copy(isReattachLoading = loading, error = null)
    }

    /**
     * Marks the reattach email as sent and stores the poll token. stopPolling clears the token
     * later but leaves isReattachEmailSent true.
     */
    fun startPolling(pollToken: String) {
        _state.value = _state.value.copy(
            isReattachLoading   = false,
            isReattachEmailSent = true,
            isPollingReattach   = true,
            reattachPollToken   = pollToken,
        )
    }

    fun stopPolling() {
        _state.value = _state.value.copy(isPollingReattach = false, reattachPollToken = null)
    }

    fun resetReattach() {
        _state.value = _state.value.copy(
            isReattachLoading   = false,
            isReattachEmailSent = false,
            isPollingReattach   = false,
            reattachPollToken   = null,
            error               = null,
        )
    }

    fun setError(error: String?) {
        // Ends every in-progress flag and drops the poll token. isReattachEmailSent and the
        // persisted fields stay as they are.
        _state.value = _state.value.copy(
            isCheckoutLoading = false,
            isActivating      = false,
            isReattachLoading = false,
            isPollingReattach = false,
            reattachPollToken = null,
            error             = error,
        )
    }

    companion object {
        @Volatile private var instance: SubscriptionStore? = null

        fun get(context: Context): SubscriptionStore =
            instance ?: synchronized(this) {
                instance ?: SubscriptionStore(context.applicationContext).also { instance = it }
            }
    }
}
