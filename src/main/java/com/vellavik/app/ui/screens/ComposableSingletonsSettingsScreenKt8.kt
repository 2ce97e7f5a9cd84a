package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * No style or colour is given, so both come from the enclosing slot.
 */
internal val `lambda-8`: @Composable RowScope.() -> Unit = {
    Text("Unlink from device")
}
