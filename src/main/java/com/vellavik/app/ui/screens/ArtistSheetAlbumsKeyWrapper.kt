package com.vellavik.app.ui.screens

internal class ArtistSheetAlbumsKeyWrapper (
    private val key: (kotlin.Any) -> kotlin.Any,
    private val items: kotlin.collections.List<kotlin.Any>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any> {
  /**
   * Maps position i to its album's key. An out-of-range i throws.
   */
  public override fun invoke(i: kotlin.Int): kotlin.Any = key(items[i])
}
