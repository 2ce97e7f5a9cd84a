/*
 * Turns a server-sent-events stream into a cold Flow: each collection opens its own EventSource,
 * and the listener's callbacks push events into the flow's channel. The channel closes normally
 * when the server ends the stream and with an error on failure, while cancelling the collector
 * cancels the source. Because the client has no read timeout, a stream that stays quiet for a long
 * time is kept open.
 */
package com.vellavik.app.network

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Reads a text/event-stream as (event, data) pairs; the flow ends when the stream closes. */
class SseClient {
    /**
     * A read timeout of zero disables it, which a long-lived event stream needs.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    fun events(url: String): Flow<Pair<String, String>> = callbackFlow {
        val request = Request.Builder().url(url).header("Accept", "text/event-stream").build()
        val source = EventSources.createFactory(client).newEventSource(request, object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Events without a type are reported as "message", the SSE default; trySend does
                // not suspend the OkHttp callback thread.
                trySend((type ?: "message") to data)
            }

            override fun onClosed(eventSource: EventSource) {
                close()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // A failure with no throwable ends the flow with an IOException naming the HTTP
                // status, which reads null when there was no response.
                close(t ?: IOException("SSE failed with HTTP ${response?.code}"))
            }
        })
        // Runs when the channel closes or the collector is cancelled, and cancels the underlying
        // connection.
        awaitClose { source.cancel() }
    }
}
