/*
 * Immutable settings snapshot; its defaults match SettingsStore's fallback values.
 */
package com.vellavik.app.data

data class AppSettings(
    val dhtEnabled: Boolean = true,
    val serverEnabled: Boolean = true,
    val mapTheme: MapTheme = MapTheme.DARK,
)
