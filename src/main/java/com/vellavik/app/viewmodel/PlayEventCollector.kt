/*
 * Watches player state and reports a play event to the registry once per track after ten seconds
 * of playback. The track id goes into the view model's reportedTrackIds before the request is
 * launched. Later emissions for that track are then skipped, even while the request is pending or
 * after it fails. The request runs in the given scope, so collection is never blocked by network
 * latency.
 */
package com.vellavik.app.viewmodel

import android.util.Log
import com.vellavik.app.data.model.PlayerState
import com.vellavik.app.data.model.Track
import com.vellavik.app.network.PlayEventRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PlayEventCollector(
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        // Emissions without a current track are ignored.
        val track: Track = value.currentTrack ?: return
        // Report each track once, after 10 seconds of playback
        if (value.isPlaying && value.positionMs >= 10_000L && track.id !in viewModel.reportedTrackIds) {
            viewModel.reportedTrackIds += track.id
            scope.launch {
                try {
                    val api = viewModel.registryApi
                    // durationSeconds is truncated, so 12,750 ms is reported as 12.
                    val req = PlayEventRequest(
                        artistId = track.artistId,
                        trackId = track.rawId,
                        durationSeconds = (value.positionMs / 1000).toInt(),
                        listenerToken = viewModel.listenerToken
                    )
                    api.reportPlay(req)
                    Log.d(TAG, "play event reported: ${track.title}")
                } catch (e: Exception) {
                    // A failure is only logged, and since the id is already recorded, the play is
                    // never retried.
                    Log.w(TAG, "play event failed: ${e.message}")
                }
            }
        }
    }
}
