package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * No colour is given, so it follows the content colour of the enclosing slot.
 */
internal val `lambda-12`: @Composable RowScope.() -> Unit = {
    Text("Clear", style = MaterialTheme.typography.labelMedium)
}
