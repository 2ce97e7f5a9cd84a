package com.vellavik.app.ui.screens

// Default content type for the tracks list: every item has none.
internal object ArtistSheetTracksNullKey : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
  /**
   * The item is ignored, so every track shares one content type.
   */
  override fun invoke(item: kotlin.Any?): kotlin.Nothing? = null
}
