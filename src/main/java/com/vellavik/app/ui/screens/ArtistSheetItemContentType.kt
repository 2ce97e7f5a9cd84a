package com.vellavik.app.ui.screens

@Suppress("ktlint:standard:class-naming")
private class ArtistSheetItemContentType(
    private val contentType: (com.vellavik.app.data.model.Gig) -> Any?,
    private val items: List<com.vellavik.app.data.model.Gig>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; otherwise the lookup throws instead of returning a type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
