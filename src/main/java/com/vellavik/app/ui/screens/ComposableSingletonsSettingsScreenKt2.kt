package com.vellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellavik.app.ui.theme.VellaVikMuted

/**
 * It takes no receiver, so it fits any plain composable slot, and its colour is fixed.
 */
internal val `lambda-2`: @Composable () -> Unit = {
    Text("Email", color = VellaVikMuted)
}
