package com.vellavik.app.ui.screens

// Default content type for the tracks list: every item has none.
internal object ArtistSheetTracksNullKey : (Any?) -> Nothing? {
  /**
   * The item is ignored, so every track shares one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
