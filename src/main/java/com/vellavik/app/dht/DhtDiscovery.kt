package com.vellavik.app.dht

import android.content.SharedPreferences
import android.util.Log
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.DiscoverySource
import com.vellavik.app.network.NodeApiService
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Artist discovery backed by the DHT.
 *
 * Algorithm for findNearbyArtists(lat, lng, radiusKm):
 * 1. Compute the geohash cell for (lat, lng) at the appropriate precision
 * 2. Also compute the surrounding neighbor cells (to cover cell boundaries)
 * 3. Query the infohashes of all cells concurrently via get_peers
 * 4. For each peer returned: connect to their HTTP API port and fetch the node info
 * 5. Build Artist objects with discoverySource = DHT
 *
 * Routing nodes are persisted in SharedPreferences and seeded back on start.
 */
class DhtDiscovery(
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
) {

    private val client = DhtClient(scope)
    private val bootstrapMutex = Mutex()
    private var bootstrapped = false

    /** Fires on the coroutine thread once the first bootstrap completes. Arg = IPv4-only node count. */
    var onBootstrapDone: ((ipv4Nodes: Int) -> Unit)? = null

    @Throws(SocketException::class)
    fun start() {
        client.start()
        loadSavedNodes()
    }

    fun stop() {
        client.stop()
    }

    /**
     * Bootstraps the DHT client and persists the found routing nodes.
     * Only runs once per instance; subsequent calls are no-ops.
     */
    suspend fun ensureBootstrapped() {
        if (bootstrapped) return
        bootstrapMutex.withLock {
            if (bootstrapped) return
            Log.d("DhtDiscovery", "ensureBootstrapped: starting bootstrap")
            client.bootstrap()
            bootstrapped = true
            saveNodes()
            val ipv4 = client.ipv4NodeCount()
            Log.d("DhtDiscovery", "ensureBootstrapped: done — ${client.getRoutingSnapshot().size} nodes, $ipv4 IPv4")
            onBootstrapDone?.invoke(ipv4)
        }
    }

    suspend fun findNearbyArtists(
        lat: Double,
        lng: Double,
        radiusKm: Float,
    ): List<Artist> = withContext(Dispatchers.IO) {
        ensureBootstrapped()

        val precision = geohashPrecisionForRadius(radiusKm)
        val centerHash = encodeGeohash(lat, lng, precision)
        val neighbors = geohashNeighbors(centerHash)
        val allHashes = (listOf(centerHash) + neighbors).distinct()

        Log.d("DhtDiscovery", "findNearbyArtists: lat=$lat lng=$lng radius=${radiusKm}km → center=$centerHash precision=$precision, querying ${allHashes.size} cells: $allHashes")

        // Query all cells concurrently
        val allPeers = coroutineScope {
            allHashes.map { hash ->
                async {
                    val infohash = geohashInfohash(hash)
                    val peers = client.getPeers(infohash)
                    Log.d("DhtDiscovery", "cell=$hash → ${peers.size} peers")
                    peers
                }
            }.awaitAll()
        }.flatten().distinct()

        Log.d("DhtDiscovery", "findNearbyArtists: ${allPeers.size} unique peers across ${allHashes.size} cells, resolving…")

        // Fetch the node info from each peer in turn
        allPeers.mapNotNull { (addr, port) ->
            fetchArtistFromPeer(addr, port, lat, lng)
        }.also {
            Log.d("DhtDiscovery", "findNearbyArtists: resolved ${it.size}/${allPeers.size} peers to artists")
        }
    }

    private suspend fun fetchArtistFromPeer(
        addr: java.net.InetAddress,
        port: Int,
        userLat: Double,
        userLng: Double,
    ): Artist? {
        val baseUrl = "http://${if (addr is Inet6Address) "[${addr.hostAddress}]" else addr.hostAddress}:$port"
        return try {
            val api = NodeApiService.forNode(baseUrl)
            val info = api.getInfo()
            Artist(
                id = info.id,
                name = info.name,
                bio = info.bio ?: "",
                genres = listOfNotNull(info.genre?.takeIf { it.isNotBlank() }),
                lat = info.lat,
                lng = info.lng,
                nodeUrl = info.tunnelUrl ?: baseUrl,
                publicKeyHex = info.publicKey,
                avatarUrl = info.avatarUrl,
                distanceKm = haversineKm(userLat, userLng, info.lat, info.lng),
                discoverySource = DiscoverySource.DHT,
            )
        } catch (e: Exception) {
            Log.w("DhtDiscovery", "fetchArtist $baseUrl failed: ${e.message}")
            null
        }
    }

    // ── Routing table persistence ─────────────────────────────────────────────

    private fun loadSavedNodes() {
        val saved = prefs.getString("dht_nodes", null) ?: return
        val nodes = saved.split(";").mapNotNull { entry ->
            try {
                val sep = entry.lastIndexOf('|')
                val host = entry.substring(0, sep)
                val port = entry.substring(sep + 1).toInt()
                java.net.InetAddress.getByName(host) to port
            } catch (_: Exception) { null }
        }
        if (nodes.isNotEmpty()) {
            client.seedNodes(nodes)
            Log.d("DhtDiscovery", "loadSavedNodes: seeded ${nodes.size} cached routing nodes")
        }
    }

    private fun saveNodes() {
        val nodes = client.getRoutingSnapshot()
            .take(20)  // persist first 20 routing nodes
            .map { (addr, port) -> "${addr.hostAddress}|$port" }
        if (nodes.isEmpty()) return
        prefs.edit().putString("dht_nodes", nodes.joinToString(";")).apply()
        Log.d("DhtDiscovery", "saveNodes: persisted ${nodes.size} routing nodes")
    }
}
