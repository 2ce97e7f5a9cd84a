package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * It uses bodySmall, the same size as the reconnect prompt in lambda-4.
 */
internal val `lambda-5`: @Composable RowScope.() -> Unit = {
    Text("Back to subscribe", style = MaterialTheme.typography.bodySmall)
}
