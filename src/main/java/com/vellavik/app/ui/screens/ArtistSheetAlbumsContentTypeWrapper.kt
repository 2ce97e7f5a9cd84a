package com.vellavik.app.ui.screens

internal class ArtistSheetAlbumsContentTypeWrapper (
    private val contentType: (kotlin.Any?) -> kotlin.Any?,
    private val items: kotlin.collections.List<kotlin.Any?>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
  /**
   * Maps position i to its album's content type. An out-of-range i throws.
   */
  public override fun invoke(i: kotlin.Int): kotlin.Any? = contentType(items[i])
}
