/*
 * Replaces the gigs in the view model's MutableStateFlow UI state with each emitted list, and
 * update retries the copy if the state changes concurrently.
 */
package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.GigMapEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GigsCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<GigMapEntry>> {
    override suspend fun emit(value: List<GigMapEntry>) {
        viewModel._ui.update { state -> state.copy(gigs = value) }
    }
}
