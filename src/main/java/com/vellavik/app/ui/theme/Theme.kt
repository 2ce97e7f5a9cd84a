/*
 * Defines the app's colour palette as ARGB constants and wraps content in a dark Material 3 scheme
 * built from them. Components read the constants directly, while anything styled through
 * MaterialTheme.colorScheme gets the same colours by role.
 */
package com.vellavik.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val VellaVikBlack = Color(0xFF0D0D0F)
val VellaVikSurface = Color(0xFF1A1A1E)
val VellaVikSurfaceHigh = Color(0xFF26262C)
val VellaVikOnBackground = Color(0xFFF2F2F2)
val VellaVikMuted = Color(0xFF9A9AA2)
val VellaVikSubtle = Color(0xFF4A4A52)
val VellaVikOrange = Color(0xFFE85D26)
val VellaVikRed = Color(0xFFE5484D)
val VellaVikGreen = Color(0xFF30A46C)

/** The app's dark Material theme in the VellaVik colours. */
@Composable
fun VellaVikTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set; every other colour role keeps darkColorScheme's default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = VellaVikOrange,
            onPrimary = VellaVikBlack,
            background = VellaVikBlack,
            onBackground = VellaVikOnBackground,
            surface = VellaVikSurface,
            onSurface = VellaVikOnBackground,
            surfaceVariant = VellaVikSurfaceHigh,
            onSurfaceVariant = VellaVikMuted,
            error = VellaVikRed,
        ),
        content = content,
    )
}
