package com.vellavik.app.ui.screens

// Default content type for the albums list: every item has none.
internal object ArtistSheetAlbumsNullKey : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
  /**
   * The argument is ignored, so every album shares one content type.
   */
  override fun invoke(item: kotlin.Any?): kotlin.Nothing? = null
}
