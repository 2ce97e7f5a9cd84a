/*
 * Forwards each (type, json) event to the view model's handler. The backoff LongRef is shared with
 * the creator of this collector, so the reset written here is visible to it.
 */
package com.vellavik.app.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SseEventCollector(
    private val viewModel: MainViewModel,
    private val backoffMs: Ref.LongRef
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (type, json) = value
        // If the handler throws, the backoff reset below is skipped.
        viewModel.handleSseEvent(type, json)
        // A successfully handled event resets the reconnect backoff
        backoffMs.element = 2000L
    }
}
