// Stand-in for the central registry server (and, for subscriptions, the billing service behind
// it), on 127.0.0.1: nearby search by distance, track catalog, delta sync with paging, SSE events
// that the run pushes, play reports, the latest release, and checkout / listener token / refresh /
// re-attach. A subscription stays unpaid and a re-attach pending unless the run's own call
// (markPaid, confirmReattach) says otherwise.
package com.vellavik.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Answers registry routes from in-memory state that the run fills through putArtist, putCatalog,
 * markPaid and the other calls. Checkout adds an unpaid subscription keyed by its jwt. The token
 * routes accept that jwt as a bearer and issue a listener token only once the subscription is paid
 * and not ended. NodeStandIn then checks that token through isValidListenerToken. A re-attach poll
 * hands back the email's latest jwt after confirmReattach. Each SSE handler stays in its loop
 * while its stream is in streams, and dropStreams empties streams.
 */
class RegistryStandIn : StandInHttp() {

    data class ArtistRecord(
        val id: String,
        val name: String,
        val bio: String,
        val genres: List<String>,
        val geohash: String,
        val city: String,
        val endpointUrl: String,
        val publicKey: String,
        val seq: Int,
        val signature: String,
        val online: Boolean,
        @Transient val updatedMs: Long = 0L,
    )

    data class Release(val versionCode: Int, val versionName: String, val notes: String?, val url: String)

    private class Subscription(val email: String, val jwt: String) {
        @Volatile var paid = false
        @Volatile var ended = false
    }

    private class Reattach(val email: String, val pollToken: String) {
        @Volatile var confirmed = false
        @Volatile var expired = false
    }

    private val clock = AtomicLong(System.currentTimeMillis())
    private val artists = CopyOnWriteArrayList<ArtistRecord>()
    private val catalogs = HashMap<String, List<Map<String, Any?>>>()
    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val reattaches = CopyOnWriteArrayList<Reattach>()
    private val listenerTokens = HashMap<String, Long>()
    private val streams = CopyOnWriteArrayList<OutputStream>()
    val plays = CopyOnWriteArrayList<Map<String, Any?>>()
    @Volatile var release: Release? = null

    /** Adds or replaces an artist; each change gets a later time, so delta sync sees it once. */
    fun putArtist(artist: ArtistRecord) {
        artists.removeAll { it.id == artist.id }
        artists += artist.copy(updatedMs = clock.incrementAndGet())
    }

    fun putCatalog(artistId: String, tracks: List<Map<String, Any?>>) = synchronized(catalogs) {
        catalogs[artistId] = tracks
    }

    fun markPaid(email: String) = subscriptions.filter { it.email == email }.forEach { it.paid = true }
    fun endSubscription(email: String) = subscriptions.filter { it.email == email }.forEach { it.ended = true }
    fun confirmReattach(email: String) = reattaches.filter { it.email == email }.forEach { it.confirmed = true }
    fun expireReattach(email: String) = reattaches.filter { it.email == email }.forEach { it.expired = true }
    fun jwtOf(email: String): String? = subscriptions.lastOrNull { it.email == email }?.jwt

    /** A listener token this registry issued and that has not expired. */
    fun isValidListenerToken(token: String): Boolean =
        synchronized(listenerTokens) { (listenerTokens[token] ?: 0L) > System.currentTimeMillis() / 1000 }

    /** Sends one SSE event to every open stream; returns how many streams got it. */
    fun pushEvent(event: String, data: String): Int {
        val frame = "event: $event\ndata: $data\n\n".toByteArray()
        var sent = 0
        for (out in streams) {
            try {
                synchronized(out) { out.write(frame); out.flush() }
                sent++
            } catch (e: Exception) {
                streams.remove(out)
            }
        }
        return sent
    }

    fun openStreams(): Int = streams.size

    /** Ends every open SSE stream, as a server restart would. */
    fun dropStreams() = streams.clear()

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val q = query(ex)
        when {
            path == "/api/artists/near" -> {
                val lat = q.getValue("lat").toDouble()
                val lng = q.getValue("lng").toDouble()
                val radius = q.getValue("radius").toDouble()
                val near = artists.map { a -> a to Geo.decode(a.geohash).let { (la, ln) -> Geo.km(lat, lng, la, ln) } }
                    .filter { it.second <= radius }.sortedBy { it.second }.map { it.first }
                send(ex, 200, mapOf("artists" to near, "total" to near.size, "limit" to near.size, "offset" to 0))
            }
            path.startsWith("/api/artists/") && path.endsWith("/tracks") -> {
                val id = path.removePrefix("/api/artists/").removeSuffix("/tracks")
                val tracks = synchronized(catalogs) { catalogs[id] }
                if (tracks == null) send(ex, 404, mapOf("error" to "unknown artist")) else send(ex, 200, mapOf("tracks" to tracks))
            }
            path == "/api/sync/delta" -> {
                val since = q.getValue("since").toLong()
                val limit = q.getValue("limit").toInt()
                val changed = artists.filter { it.updatedMs > since }.sortedBy { it.updatedMs }
                val page = changed.take(limit)
                val hasMore = changed.size > page.size
                // While more pages remain, serverMs is the last returned record's time, so the
                // next call with since set to it starts just after that record. For example,
                // changes at 11, 12, 13 and 14 with limit 3 first give 11 to 13 and serverMs 13.
                // The next call gives 14, with hasMore false and serverMs taken from the clock.
                val serverMs = if (hasMore) page.last().updatedMs else clock.get()
                send(ex, 200, mapOf("artists" to page, "count" to page.size, "serverMs" to serverMs, "hasMore" to hasMore))
            }
            path == "/api/sync/stream" -> {
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                val out = ex.responseBody
                out.write(": connected\n\n".toByteArray()); out.flush()
                streams += out
                // Held open until the client goes away or the run stops the server.
                while (out in streams) Thread.sleep(100)
            }
            path == "/api/releases/latest" -> release?.let { send(ex, 200, it) } ?: send(ex, 404, mapOf("error" to "none"))
            path == "/api/plays" -> {
                val body = bodyJson(ex)
                plays += gson.fromJson(body, Map::class.java).mapKeys { it.key.toString() }
                send(ex, 204, null)
            }
            path == "/api/subscription/checkout" -> checkout(ex)
            path == "/api/subscription/token" || path == "/api/subscription/token/refresh" -> {
                val sub = subscriptions.firstOrNull { it.jwt == bearer(ex) }
                when {
                    sub == null -> send(ex, 404, mapOf("error" to "unknown subscription"))
                    !sub.paid || sub.ended -> send(ex, 402, mapOf("error" to "payment required"))
                    else -> {
                        val token = "lt-" + UUID.randomUUID()
                        val expiresAt = System.currentTimeMillis() / 1000 + 3600
                        synchronized(listenerTokens) { listenerTokens[token] = expiresAt }
                        send(ex, 200, mapOf("token" to token, "expiresAt" to expiresAt))
                    }
                }
            }
            path == "/api/subscription/reattach" -> {
                val email = bodyJson(ex).get("email").asString
                val r = Reattach(email, "poll-" + UUID.randomUUID())
                reattaches += r
                send(ex, 200, mapOf("status" to "pending", "pollToken" to r.pollToken))
            }
            path == "/api/subscription/reattach/poll" -> {
                val r = reattaches.firstOrNull { it.pollToken == bearer(ex) }
                val jwt = r?.let { jwtOf(it.email) }
                when {
                    r == null || r.expired -> send(ex, 404, mapOf("error" to "expired"))
                    r.confirmed && jwt != null -> send(ex, 200, mapOf("status" to "confirmed", "token" to jwt))
                    else -> send(ex, 200, mapOf("status" to "pending", "token" to null))
                }
            }
            path.startsWith("/checkout/") -> send(ex, 200, "<html><body><h1>Checkout</h1></body></html>", "text/html")
            else -> send(ex, 404, mapOf("error" to "not found"))
        }
    }

    private fun checkout(ex: HttpExchange) {
        val email = bodyJson(ex).get("email").asString
        if (subscriptions.any { it.email == email && it.paid && !it.ended }) {
            send(ex, 409, mapOf("error" to "subscription_exists"))
            return
        }
        val sub = Subscription(email, "jwt-" + UUID.randomUUID())
        subscriptions += sub
        send(ex, 200, mapOf("sessionUrl" to "${baseUrl}checkout/${sub.jwt}", "token" to sub.jwt))
    }
}
