/*
 * Wraps a downstream collector so that each emitted favourites list goes through the view model's
 * withDistances before it is forwarded.
 */
package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist
import kotlinx.coroutines.flow.FlowCollector

internal class FavouritesDistanceCollector(
    private val downstream: FlowCollector<List<Artist>>,
    private val viewModel: MainViewModel
) : FlowCollector<List<Artist>> {
    override suspend fun emit(value: List<Artist>) {
        viewModel.withDistances(value).let { downstream.emit(it) }
    }
}
