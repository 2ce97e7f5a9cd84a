package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ArtistsCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<Artist>> {
    override suspend fun emit(value: List<Artist>) {
        val artists = value
        // Both fields are set in one update, so artists always comes from the same list as
        // allArtists.
        viewModel._ui.update { state ->
            state.copy(artists = viewModel.withRadius(artists, state.radiusKm), allArtists = artists)
        }
    }
}
