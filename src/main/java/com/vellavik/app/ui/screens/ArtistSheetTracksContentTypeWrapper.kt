/*
 * Turns a per-item content-type function into an index lookup over the tracks list.
 */
package com.vellavik.app.ui.screens

internal class ArtistSheetTracksContentTypeWrapper (
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
