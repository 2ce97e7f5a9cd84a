package com.vellavik.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellavik.app.ui.theme.VellaVikOnBackground

/**
 * The explicit colour and titleMedium style ignore whatever the caller's slot would provide.
 */
internal val `lambda-10`: @Composable () -> Unit = {
    Text("Remove subscription",
        color = VellaVikOnBackground,
        style = MaterialTheme.typography.titleMedium)
}
