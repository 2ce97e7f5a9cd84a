/*
 * Maps a list index to the key that the per-gig function gives for that gig.
 */
package com.vellavik.app.ui.screens

import com.vellavik.app.data.model.Gig

@Suppress("ktlint:standard:class-naming")
private class ArtistSheetItemKey(
    private val key: (Gig) -> Any,
    private val items: List<Gig>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
