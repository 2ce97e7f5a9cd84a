/*
 * Plays one queue at a time through a single Android MediaPlayer and mirrors what it does into a
 * StateFlow the UI observes. play replaces the queue, while next, prev and track completion move
 * the index, and every move goes through startAt, which first releases the previous player. Each
 * MediaPlayer callback checks that its player is still the one held in mediaPlayer, so events from
 * a released player are ignored. While a track plays, a coroutine on the supplied scope refreshes
 * position and playing flag once a second.
 */
package com.vellavik.app.player

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.vellavik.app.data.model.PlayerState
import com.vellavik.app.data.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Streams a queue of tracks with MediaPlayer and publishes what it does as [state]. A track that
 * needs a subscription plays only with the token from [tokenSupplier], sent as a bearer header.
 */
class PlayerManager(
    private val app: Application,
    private val scope: CoroutineScope,
    private val tokenSupplier: () -> String?,
) {
    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /**
     * The one live player, or null when nothing is loaded; callbacks compare against it by
     * identity to tell the current player from released ones.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null

    /**
     * The whole state is replaced, so position and playing flag reset before startAt checks the
     * index.
     */
    fun play(queue: List<Track>, index: Int) {
        _state.value = PlayerState(queue = queue, index = index)
        startAt(index)
    }

    fun playPause() {
        // With no player loaded, for example after a missing token or a failed setup, this is a
        // no-op.
        val mp = mediaPlayer ?: return
        if (mp.isPlaying) mp.pause() else mp.start()
        // isPlaying is read back after the toggle, so the state follows what MediaPlayer reports.
        _state.update { it.copy(isPlaying = mp.isPlaying, positionMs = mp.currentPosition.toLong()) }
    }

    fun next() {
        val s = _state.value
        // There is no wrap-around: at index 2 of a three-track queue, 3 < 3 is false and nothing
        // happens.
        if (s.index + 1 < s.queue.size) startAt(s.index + 1)
    }

    fun prev() {
        val s = _state.value
        if (s.index > 0) startAt(s.index - 1)
    }

    /**
     * Queue and index are kept, so currentTrack still names the last track.
     */
    fun release() {
        stopCurrent()
        _state.update { it.copy(isPlaying = false) }
    }

    private fun startAt(index: Int) {
        // Stopping first clears mediaPlayer, so late callbacks from the old player fail their
        // identity check.
        stopCurrent()
        // An index outside the queue stops playback but leaves the state's index unchanged.
        val track = _state.value.queue.getOrNull(index) ?: return
        _state.update { it.copy(index = index, isPlaying = false, positionMs = 0L) }
        val headers = mutableMapOf<String, String>()
        if (track.subscriptionRequired) {
            val token = tokenSupplier()
            // Without a token the index still moves to the locked track, but no player is created,
            // so it stays paused.
            if (token == null) {
                Log.d(TAG, "${track.title} needs a subscription; no active token")
                return
            }
            headers["Authorization"] = "Bearer $token"
        }
        val mp = MediaPlayer()
        mediaPlayer = mp
        try {
            // Tracks that need no subscription get an empty header map.
            mp.setDataSource(app, Uri.parse(track.streamUrl), headers)
            // Starts playback only if this player is still the current one when preparation
            // finishes.
            mp.setOnPreparedListener { prepared ->
                if (mediaPlayer !== prepared) return@setOnPreparedListener
                prepared.start()
                _state.update { it.copy(isPlaying = true) }
                trackProgress(prepared)
            }
            // Auto-advance goes through next, which stops at the end of the queue.
            mp.setOnCompletionListener { done -> if (mediaPlayer === done) next() }
            mp.setOnErrorListener { failed, what, _ ->
                Log.w(TAG, "playback error $what for ${track.title}")
                if (mediaPlayer === failed) _state.update { it.copy(isPlaying = false) }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and skip to the next track.
                true
            }
            // Preparation runs asynchronously; the prepared listener above starts playback.
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "cannot play ${track.title}: ${e.message}")
            // A failed setup releases the player, and isPlaying stays false from the earlier
            // update.
            stopCurrent()
        }
    }

    /**
     * Cancels any earlier poller, then polls once a second until cancelled or until this player is
     * no longer the current one.
     */
    private fun trackProgress(mp: MediaPlayer) {
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive && mediaPlayer === mp) {
                _state.update { it.copy(positionMs = mp.currentPosition.toLong(), isPlaying = mp.isPlaying) }
                delay(1_000L)
            }
        }
    }

    private fun stopCurrent() {
        progressJob?.cancel()
        progressJob = null
        // The field is cleared before release and any exception from release is swallowed, so a
        // second call finds nothing to stop.
        mediaPlayer?.let { mp ->
            mediaPlayer = null
            runCatching { mp.release() }
        }
    }

    private companion object {
        const val TAG = "PlayerManager"
    }
}
