/*
 * Keeps user settings in shared preferences and mirrors them in a StateFlow so observers see each
 * change. get returns one process-wide instance built on the application context. Every setter
 * writes its key with apply, then publishes a copy of the current snapshot.
 */
package com.vellavik.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsStore private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("vellavik_settings", Context.MODE_PRIVATE)
    /**
     * prefs is declared above this line because property initializers run in order and load reads
     * it.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * The theme is stored by ordinal. An out-of-range value such as 5 falls back to DARK.
     */
    private fun load() = AppSettings(
        dhtEnabled    = prefs.getBoolean("dht_enabled", true),
        serverEnabled = prefs.getBoolean("server_enabled", true),
        mapTheme      = MapTheme.entries.getOrElse(prefs.getInt("map_theme", 0)) { MapTheme.DARK },
    )

    fun setDhtEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("dht_enabled", enabled).apply()
        _settings.value = _settings.value.copy(dhtEnabled = enabled)
    }

    fun setServerEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("server_enabled", enabled).apply()
        _settings.value = _settings.value.copy(serverEnabled = enabled)
    }

    fun setMapTheme(theme: MapTheme) {
        prefs.edit().putInt("map_theme", theme.ordinal).apply()
        _settings.value = _settings.value.copy(mapTheme = theme)
    }

    companion object {
        @Volatile private var instance: SettingsStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists.
         */
        fun get(context: Context): SettingsStore =
            instance ?: synchronized(this) {
                instance ?: SettingsStore(context.applicationContext).also { instance = it }
            }
    }
}
