/*
 * Draws one entry of a lazy gig list: the gig at the given index becomes a GigRow given an
 * ArtistSheetOpenUrl built from the held context, followed by a faded divider inset 16dp on each
 * side.
 */
package com.vellavik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.model.Gig
import com.vellavik.app.ui.theme.VellaVikSubtle

@Suppress("ktlint:standard:class-naming", "FunctionNaming")
private class ArtistSheetItemContent(
    private val items: List<Gig>,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val gig = items[index]
        GigRow(gig, ArtistSheetOpenUrl(context))

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = VellaVikSubtle.copy(alpha = 0.4f),
        )
    }
}
