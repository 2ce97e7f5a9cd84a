package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FavouritesCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<Artist>> {
    override suspend fun emit(value: List<Artist>) {
        val artists = value
        // Only visibleFavouriteArtists is replaced; artists, allArtists and radiusKm keep their
        // values.
        viewModel._ui.update { state ->
            state.copy(visibleFavouriteArtists = artists)
        }
    }
}
