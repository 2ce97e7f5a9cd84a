package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Like lambda-8, it takes its style and colour from the caller's slot.
 */
internal val `lambda-9`: @Composable RowScope.() -> Unit = {
    Text("Unsubscribe")
}
