/*
 * Maps a track index to its key by applying key to items[i].
 */
package com.vellavik.app.ui.screens

internal class ArtistSheetTracksKeyWrapper (
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
