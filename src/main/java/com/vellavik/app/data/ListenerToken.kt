package com.vellavik.app.data

import android.content.Context
import java.util.UUID

/** A random identifier, generated once and kept in shared preferences. */
object ListenerToken {
    private const val PREF_KEY = "listener_token"

    /**
     * The first call creates and stores the token, and later calls return the stored value.
     * Clearing app data produces a new token.
     */
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences("vellavik", Context.MODE_PRIVATE)
        return prefs.getString(PREF_KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(PREF_KEY, it).apply()
        }
    }
}
