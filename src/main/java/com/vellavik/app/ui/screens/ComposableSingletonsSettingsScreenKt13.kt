package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Without an explicit colour, this follows the content colour supplied by the caller.
 */
internal val `lambda-13`: @Composable RowScope.() -> Unit = {
    Text("Request a new link", style = MaterialTheme.typography.bodySmall)
}
