// Stand-in for an artist's own HTTP node, on 127.0.0.1: api/info, api/tracks, api/gigs, api/tip,
// api/health, the stream and artwork paths, for the catalog the run gives it. A track with access
// "subscription" streams only with a listener token that the registry stand-in issued.
package com.vellavik.stubs

import com.sun.net.httpserver.HttpExchange

class NodeStandIn(
    private val registry: RegistryStandIn?,
    @Volatile var info: Map<String, Any?>,
    @Volatile var tracks: List<Map<String, Any?>> = emptyList(),
    @Volatile var gigs: List<Map<String, Any?>> = emptyList(),
    @Volatile var tip: Map<String, Any?>? = null,
) : StandInHttp() {
    @Volatile var down = false
    /** How long each answer waits, as a slow node's would. */
    @Volatile var delayMs = 0L
    val streamed = java.util.concurrent.CopyOnWriteArrayList<String>()

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        Thread.sleep(delayMs)
        if (down) {
            send(ex, 503, mapOf("error" to "offline"))
            return
        }
        when {
            path == "/api/info" -> send(ex, 200, info)
            path == "/api/tracks" -> send(ex, 200, mapOf("tracks" to tracks))
            path == "/api/gigs" -> send(ex, 200, mapOf("gigs" to gigs))
            path == "/api/health" -> send(ex, 200, mapOf("status" to "ok"))
            path == "/api/tip" -> tip?.let { send(ex, 200, it + ("url" to "${baseUrl}tip")) }
                ?: send(ex, 404, mapOf("error" to "no tips"))
            path == "/tip" -> send(ex, 200, "<html><body>Tip ${ex.requestURI.rawQuery}</body></html>", "text/html")
            path.startsWith("/stream/") -> {
                val id = path.removePrefix("/stream/")
                val track = tracks.firstOrNull { it["id"] == id }
                val token = bearer(ex)
                when {
                    track == null -> send(ex, 404, mapOf("error" to "unknown track"))
                    track["access"] == "subscription" && (token == null || registry?.isValidListenerToken(token) != true) ->
                        send(ex, 403, mapOf("error" to "subscription required"))
                    else -> {
                        streamed += id
                        send(ex, 200, ByteArray(4096) { (it % 251).toByte() }, "audio/mpeg")
                    }
                }
            }
            path.endsWith("/artwork") -> send(ex, 200, PLACEHOLDER_PNG, "image/png")
            else -> send(ex, 404, mapOf("error" to "not found"))
        }
    }

    private companion object {
        // A 1x1 orange PNG.
        val PLACEHOLDER_PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP4/58BAAT/Af9jgNErAAAAAElFTkSuQmCC"
        )
    }
}
