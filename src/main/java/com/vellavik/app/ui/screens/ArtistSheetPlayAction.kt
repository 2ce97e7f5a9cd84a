package com.vellavik.app.ui.screens

// ── Tracks tab ────────────────────────────────────────────────────────────────

internal class ArtistSheetPlayAction (
    private val onPlay: (com.vellavik.app.data.model.Track, kotlin.collections.List<com.vellavik.app.data.model.Track>) -> kotlin.Unit,
    private val track: com.vellavik.app.data.model.Track,
    private val tracks: kotlin.collections.List<com.vellavik.app.data.model.Track>
) : () -> kotlin.Unit {
  /**
   * Hands onPlay the tapped track together with the whole list. Both are fixed when the action is
   * built.
   */
  override fun invoke(): kotlin.Unit = onPlay(track, tracks)
}
