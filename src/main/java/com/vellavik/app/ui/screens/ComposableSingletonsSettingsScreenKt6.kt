package com.vellavik.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.vellavik.app.ui.theme.VellaVikMuted

/**
 * "Dismiss" gives screen readers a label, unlike the ticket icons, which pass null.
 */
internal val `lambda-6`: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Dismiss", tint = VellaVikMuted)
}
