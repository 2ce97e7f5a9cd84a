package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist
import kotlinx.coroutines.flow.FlowCollector

internal class FavouritesDistanceCollector(
    private val unsafeFlow: FlowCollector<List<Artist>>,
    private val viewModel: MainViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Same mapping as the artists path: distances are added before the list is forwarded.
        viewModel.withDistances(value as List<Artist>).let { unsafeFlow.emit(it) }
    }
}
