package com.vellavik.app.ui.screens

// Default content type for the albums list: every item has none.
internal object ArtistSheetAlbumsNullKey : (Any?) -> Nothing? {
  /**
   * The argument is ignored, so every album shares one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
