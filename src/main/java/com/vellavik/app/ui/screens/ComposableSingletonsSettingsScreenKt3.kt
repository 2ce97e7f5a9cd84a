package com.vellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellavik.app.ui.theme.VellaVikSubtle

/**
 * This is a constant sample address and never shows the user's own value.
 */
internal val `lambda-3`: @Composable () -> Unit = {
    Text("your@email.com", color = VellaVikSubtle)
}
