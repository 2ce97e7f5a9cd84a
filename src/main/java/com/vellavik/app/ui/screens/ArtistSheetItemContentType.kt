/*
 * Turns a per-gig content-type function into an index lookup over the held gig list.
 */
package com.vellavik.app.ui.screens

import com.vellavik.app.data.model.Gig

@Suppress("ktlint:standard:class-naming")
private class ArtistSheetItemContentType(
    private val contentType: (Gig) -> Any?,
    private val items: List<Gig>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
