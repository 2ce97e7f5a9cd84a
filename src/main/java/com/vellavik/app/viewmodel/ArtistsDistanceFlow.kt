/*
 * A cold flow: each collect call subscribes to upstream once and routes every list through
 * ArtistsDistanceCollector, so distances are recomputed on every emission.
 */
package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ArtistsDistanceFlow(
    private val upstream: Flow<List<Artist>>,
    private val viewModel: MainViewModel
) : Flow<List<Artist>> {
    override suspend fun collect(collector: FlowCollector<List<Artist>>) {
        upstream.collect(ArtistsDistanceCollector(collector, viewModel))
    }
}
