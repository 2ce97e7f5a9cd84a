package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Only this label sets labelSmall; lambda-8 and lambda-9 keep the default text style.
 */
internal val `lambda-7`: @Composable RowScope.() -> Unit = {
    Text("Remove from this device", style = MaterialTheme.typography.labelSmall)
}
