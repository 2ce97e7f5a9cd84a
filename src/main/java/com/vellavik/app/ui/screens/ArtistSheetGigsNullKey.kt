package com.vellavik.app.ui.screens

// Default content type for the gigs list: every item has none.
internal object ArtistSheetGigsNullKey : (Any?) -> Nothing? {
  /**
   * Returns null for any gig, so all gigs share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
