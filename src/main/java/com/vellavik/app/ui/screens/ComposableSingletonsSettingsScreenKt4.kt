package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets it fill a content slot that lays out its children in a row.
 */
internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text("Already subscribed? Reconnect", style = MaterialTheme.typography.bodySmall)
}
