package com.vellavik.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellavik.app.ui.theme.VellaVikMuted

/**
 * The embedded \n\n puts one blank line between the two paragraphs inside a single Text.
 */
internal val `lambda-11`: @Composable () -> Unit = {
    Text("Unlink removes your subscription from this device only — you can reconnect later using your email.\n\nUnsubscribe cancels your VellaVik subscription entirely via Stripe.",
        color = VellaVikMuted,
        style = MaterialTheme.typography.bodyMedium)
}
