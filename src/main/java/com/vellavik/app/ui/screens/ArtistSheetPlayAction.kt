/*
 * Binds one track and its list, so a click with no arguments calls onPlay(track, tracks).
 */
package com.vellavik.app.ui.screens

import com.vellavik.app.data.model.Track

internal class ArtistSheetPlayAction (
    private val onPlay: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val tracks: List<Track>
) : () -> Unit {
  override fun invoke() = onPlay(track, tracks)
}
