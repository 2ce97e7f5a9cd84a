/*
 * Turns a per-item content-type function into an index lookup over the albums list.
 */
package com.vellavik.app.ui.screens

internal class ArtistSheetAlbumsContentTypeWrapper (
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
