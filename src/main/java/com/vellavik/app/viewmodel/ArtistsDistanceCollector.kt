package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist
import kotlinx.coroutines.flow.FlowCollector

internal class ArtistsDistanceCollector(
    private val unsafeFlow: FlowCollector<List<Artist>>,
    private val viewModel: MainViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Each upstream list passes through withDistances before the downstream collector sees it.
        viewModel.withDistances(value as List<Artist>).let { unsafeFlow.emit(it) }
    }
}
