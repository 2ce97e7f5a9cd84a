/*
 * Map styles; SettingsStore persists their ordinals, so their order matters.
 */
package com.vellavik.app.data

enum class MapTheme { DARK, LIGHT, COLOURFUL }
