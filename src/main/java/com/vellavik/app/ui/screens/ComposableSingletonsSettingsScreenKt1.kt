package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellavik.app.ui.theme.VellaVikOrange

/**
 * The explicit colour overrides the content colour given by the enclosing slot.
 */
internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text("Download", color = VellaVikOrange)
}
