/*
 * Holds seven fixed composable blocks, each showing a "Tickets" label, some with a ticket icon, at
 * different sizes and text styles. Each block is built once when the object is first used, so
 * every caller shares the same instance. Their receivers differ (none, LazyItemScope, RowScope),
 * which decides which content slots each one fits.
 */
package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMapScreenKt {

    /**
     * Row's CenterVertically lines up the 14dp icon's center with the text's center.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Row(verticalAlignment = CenterVertically) {
            Icon(Icons.Filled.ConfirmationNumber,
                null,
                Modifier.size(14.dp),
                tint = Color.Unspecified)
            Spacer(Modifier.width(4.dp))
            Text("Tickets", style = MaterialTheme.typography.labelSmall)
        }
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text("Tickets", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content.
     */
    internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
        Text("Tickets", style = MaterialTheme.typography.labelMedium)
    }

    internal val `lambda-4`: @Composable () -> Unit = {
        Text("Tickets", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * A compact variant with a 10dp icon and 2dp gap, wrapped in its own Row so its alignment does
     * not depend on the caller's row.
     */
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = CenterVertically) {
            Icon(Icons.Filled.ConfirmationNumber,
                null,
                Modifier.size(10.dp),
                tint = Color.Unspecified)
            Spacer(Modifier.width(2.dp))
            Text("Tickets", style = MaterialTheme.typography.labelSmall)
        }
    }

    internal val `lambda-6`: @Composable () -> Unit = {
        Text("Tickets", style = MaterialTheme.typography.labelSmall)
    }

    /**
     * Items go straight into the caller's row, so vertical alignment comes from that row, and the
     * icon keeps its default tint.
     */
    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ConfirmationNumber, null, Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Tickets", style = MaterialTheme.typography.labelSmall)
    }
}
