/*
 * Finds artists near a coordinate through a DHT. The coordinate becomes a geohash cell plus its
 * neighbours, and each cell becomes a SHA-1 infohash. Peers stored under those infohashes are
 * looked up concurrently, and each peer's HTTP info endpoint is read into an Artist. DhtDiscovery
 * owns the client: start must run before any search, and bootstrap happens lazily on the first
 * search, guarded by a mutex. Routing nodes are kept in SharedPreferences as semicolon-separated
 * "host|port" entries, written after bootstrap and seeded back into the client on start.
 */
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
import java.security.MessageDigest
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Artist discovery backed by the DHT.
 *
 * Algorithm for findNearbyArtists(lat, lng, radiusKm):
 * 1. Compute the geohash cell for (lat, lng) at the appropriate precision
 * 2. Also compute the surrounding neighbor cells (to cover cell boundaries)
 * 3. Query the infohashes of all cells concurrently via get_peers
 * 4. For each peer returned: connect to their HTTP API port and fetch the node info
 * 5. Build Artist objects with source = DHT
 *
 * Routing nodes are persisted in SharedPreferences and seeded back on start.
 */
class DhtDiscovery(
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
) {

    private val client = DhtClient(scope)
    private val bootstrapMutex = Mutex()
    /**
     * Read outside the mutex as a fast path and checked again inside it, so concurrent callers
     * bootstrap only once.
     */
    private var bootstrapped = false

    /** Fires on the coroutine thread once the first bootstrap completes. Arg = IPv4-only node count. */
    var onBootstrapDone: ((ipv4Nodes: Int) -> Unit)? = null

    /**
     * The client is started before saved nodes are seeded into it. The annotation exposes
     * SocketException to Java callers.
     */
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
            Log.d(TAG, "ensureBootstrapped: starting bootstrap")
            // If bootstrap throws, the flag stays false and the exception leaves withLock, so a
            // later call tries again.
            client.bootstrap()
            bootstrapped = true
            // Saving runs after bootstrap, so it persists whatever the routing snapshot holds at
            // that point.
            saveNodes()
            val ipv4 = client.ipv4NodeCount()
            Log.d(TAG, "ensureBootstrapped: done — ${client.getRoutingSnapshot().size} nodes, $ipv4 IPv4")
            // The callback runs while the lock is held, so other callers wait until it returns.
            onBootstrapDone?.invoke(ipv4)
        }
    }

    /**
     * Radius only picks the cell size, so returned artists can lie somewhat outside radiusKm.
     * Distance is set on each artist but not filtered on.
     */
    suspend fun findNearbyArtists(
        lat: Double,
        lng: Double,
        radiusKm: Float,
    ): List<Artist> = withContext(Dispatchers.IO) {
        ensureBootstrapped()

        // For example, a 3 km radius gives precision 5, which is the centre cell plus up to eight
        // neighbours, so at most nine get_peers queries.
        val precision = geohashPrecisionForRadius(radiusKm)
        val centerHash = encodeGeohash(lat, lng, precision)
        val neighbors = geohashNeighbors(centerHash)
        val allHashes = (listOf(centerHash) + neighbors).distinct()

        Log.d(TAG, "findNearbyArtists: lat=$lat lng=$lng radius=${radiusKm}km → center=$centerHash precision=$precision, querying ${allHashes.size} cells: $allHashes")

        // Query all cells concurrently
        val allPeers = coroutineScope {
            // coroutineScope waits for every cell. If one getPeers throws, its siblings are
            // cancelled and the exception leaves findNearbyArtists. flatten then distinct drops a
            // peer announced in several cells, relying on pair equality of address and port.
            allHashes.map { hash ->
                async {
                    val infohash = geohashInfohash(hash)
                    val peers = client.getPeers(infohash)
                    Log.d(TAG, "cell=$hash → ${peers.size} peers")
                    peers
                }
            }.awaitAll()
        }.flatten().distinct()

        Log.d(TAG, "findNearbyArtists: ${allPeers.size} unique peers across ${allHashes.size} cells, resolving…")

        // Fetch the node info from each peer in turn
        allPeers.mapNotNull { (addr, port) ->
            fetchArtistFromPeer(addr, port, lat, lng)
        }.also {
            Log.d(TAG, "findNearbyArtists: resolved ${it.size}/${allPeers.size} peers to artists")
        }
    }

    private suspend fun fetchArtistFromPeer(
        addr: InetAddress,
        port: Int,
        userLat: Double,
        userLng: Double,
    ): Artist? {
        val baseUrl = "http://${if (addr is Inet6Address) "[${addr.hostAddress}]" else addr.hostAddress}:$port"
        // Any exception, from the connection or from building the Artist, becomes null, so one
        // unreachable peer just drops out of the result.
        return try {
            val api = NodeApiService.forNode(baseUrl)
            val info = api.getInfo()
            // nodeUrl prefers the peer's tunnelUrl and falls back to the direct address. A null or
            // blank genre yields an empty list. Distance runs from the searching user to the
            // artist's own reported position.
            Artist(
                id = info.id,
                name = info.name,
                bio = info.bio ?: "",
                genres = listOfNotNull(info.genre?.takeIf { it.isNotBlank() }),
                lat = info.lat,
                lng = info.lng,
                nodeUrl = info.tunnelUrl ?: baseUrl,
                publicKey = info.publicKey,
                avatarUrl = info.avatarUrl,
                distance = haversineKm(userLat, userLng, info.lat, info.lng),
                source = DiscoverySource.DHT,
            )
        } catch (e: Exception) {
            Log.w(TAG, "fetchArtist $baseUrl failed: ${e.message}")
            null
        }
    }

    // ── Routing table persistence ─────────────────────────────────────────────

    private fun loadSavedNodes() {
        // No saved preference means nothing to seed.
        val saved = prefs.getString(PREF_NODES, null) ?: return
        val nodes = saved.split(";").mapNotNull { entry ->
            try {
                // If an entry has no '|', sep is -1 and substring throws, so that entry is
                // skipped. An empty saved string gives one such empty entry.
                val sep = entry.lastIndexOf('|')
                val host = entry.substring(0, sep)
                val port = entry.substring(sep + 1).toInt()
                // Saved hosts are literal addresses written by saveNodes.
                InetAddress.getByName(host) to port
            } catch (_: Exception) { null }
        }
        if (nodes.isNotEmpty()) {
            client.seedNodes(nodes)
            Log.d(TAG, "loadSavedNodes: seeded ${nodes.size} cached routing nodes")
        }
    }

    private fun saveNodes() {
        val nodes = client.getRoutingSnapshot()
            .take(20)  // persist first 20 routing nodes
            .map { (addr, port) -> "${addr.hostAddress}|$port" }
        // An empty snapshot keeps the previously stored list instead of overwriting it with
        // nothing.
        if (nodes.isEmpty()) return
        // apply commits the edit in the background, without blocking the bootstrapping coroutine.
        prefs.edit().putString(PREF_NODES, nodes.joinToString(";")).apply()
        Log.d(TAG, "saveNodes: persisted ${nodes.size} routing nodes")
    }
}

/*
 * Geohash helpers for DHT-based discovery.
 *
 * A location is turned into a geohash of suitable precision, and the SHA-1 of
 * "vellavik:geo:<geohash>" serves as the DHT infohash for that cell.
 */

private const val TAG = "DhtDiscovery"
private const val PREF_NODES = "dht_nodes"
/**
 * The standard geohash base-32 alphabet, without a, i, l and o. A character's position in it is
 * its 5-bit value.
 */
private const val GEOHASH_CHARS = "0123456789bcdefghjkmnpqrstuvwxyz"

/** Encodes a coordinate as a geohash of [precision] characters. */
fun encodeGeohash(lat: Double, lng: Double, precision: Int = 5): String {
    val sb = StringBuilder()
    var minLat = -90.0
    var maxLat = 90.0
    var minLng = -180.0
    var maxLng = 180.0
    // Bits alternate between longitude and latitude, starting with longitude
    var isLng = true
    // bits collects the current five-bit group and bit counts how many bits are in it. For (0, 0)
    // the first group is lng 1, lat 1, lng 0, lat 0, lng 0, which is 11000 = 24, giving 's'.
    var bits = 0
    var bit = 0
    // A precision of zero or less yields an empty string.
    while (sb.length < precision) {
        if (isLng) {
            val mid = (minLng + maxLng) / 2
            // A coordinate exactly on the midpoint goes to the upper half.
            if (lng >= mid) {
                // The first of each five bits is the most significant, so after five halvings bits
                // is 0..31 and indexes the 32-character alphabet.
                bits = bits or (1 shl (4 - bit))
                minLng = mid
            } else {
                maxLng = mid
            }
        } else {
            val mid = (minLat + maxLat) / 2
            if (lat >= mid) {
                bits = bits or (1 shl (4 - bit))
                minLat = mid
            } else {
                maxLat = mid
            }
        }
        isLng = !isLng
        bit++
        if (bit == 5) {
            sb.append(GEOHASH_CHARS[bits])
            bits = 0
            bit = 0
        }
    }
    return sb.toString()
}

/** Decodes a geohash to the (lat, lng) center of its cell. */
fun decodeGeohash(geohash: String): Pair<Double, Double> {
    var minLat = -90.0
    var maxLat = 90.0
    var minLng = -180.0
    var maxLng = 180.0
    var isLng = true
    for (c in geohash) {
        // A character outside the alphabet gives idx -1, whose bits are all 1, so every halving
        // for it takes the upper half.
        val idx = GEOHASH_CHARS.indexOf(c)
        for (bit in 4 downTo 0) {
            val b = (idx shr bit) and 1
            if (isLng) {
                val mid = (minLng + maxLng) / 2
                if (b == 1) minLng = mid else maxLng = mid
            } else {
                val mid = (minLat + maxLat) / 2
                if (b == 1) minLat = mid else maxLat = mid
            }
            isLng = !isLng
        }
    }
    // The result is the middle of the remaining bounds. An empty geohash gives (0.0, 0.0).
    return Pair((minLat + maxLat) / 2, (minLng + maxLng) / 2)
}

/** Returns the distinct cells surrounding [geohash] at the same precision. */
fun geohashNeighbors(geohash: String): List<String> {
    val len = geohash.length
    val totalBits = len * 5
    // Longitude gets the extra bit when the total is odd
    val lngBits = (totalBits + 1) / 2
    // Precision 5 has 25 bits: 12 latitude bits and 13 longitude bits, so latStep = 180 / 4096 ≈
    // 0.044° and lngStep = 360 / 8192 ≈ 0.044°.
    val latStep = 180.0 / (1L shl (totalBits / 2))
    val lngStep = 360.0 / (1L shl lngBits)
    // Each neighbour is found by stepping one full cell from the centre of this cell and
    // re-encoding, so every offset lands in the middle of the adjacent cell.
    val (lat, lng) = decodeGeohash(geohash)
    // Offsets run N, NE, E, SE, S, SW, W, NW. Latitude is clamped, so near a pole several offsets
    // can fall into one cell, and the result can hold fewer than eight cells.
    return listOf(
        latStep to 0.0,
        latStep to lngStep,
        0.0 to lngStep,
        -latStep to lngStep,
        -latStep to 0.0,
        -latStep to -lngStep,
        0.0 to -lngStep,
        latStep to -lngStep,
    ).map { (dLat, dLng) ->
        val nLat = (lat + dLat).coerceIn(-89.9, 89.9)
        // Longitude wraps across ±180 so cells on the other side of the antimeridian are still
        // found.
        var nLng = dLng + lng
        if (nLng > 180.0) {
            nLng -= 360.0
        } else if (nLng < -180.0) {
            nLng += 360.0
        }
        // Re-encoding at the input length keeps every neighbour at the same precision. An empty
        // input encodes everything to "" and then filters it out, giving an empty list.
        encodeGeohash(nLat, nLng, len)
    }.distinct().filter { it != geohash }
}

/** SHA-1 of "vellavik:geo:<geohash>", used as the DHT infohash for a cell. */
fun geohashInfohash(geohash: String): ByteArray {
    val key = "vellavik:geo:$geohash"
    // The 20-byte digest matches the length of a node ID.
    return MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
}

/** Great-circle distance in kilometres. */
fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
    // Inputs are in degrees. For example, one degree of latitude gives 2·6371·asin(sin 0.5°) ≈
    // 111.2 km.
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    // 6371 km is the mean Earth radius.
    return (2 * 6371.0 * asin(sqrt(a))).toFloat()
}

/** Picks a geohash precision whose cells roughly cover [radiusKm]. */
fun geohashPrecisionForRadius(radiusKm: Float): Int = when {
    // A smaller radius gives a longer hash and smaller cells. Radii over 1300 km get a single
    // character.
    radiusKm <= 5f -> 5
    // Boundaries are inclusive: exactly 40 km gives 4 and 40.1 km gives 3. Zero or negative radii
    // fall into the first case and get 5.
    radiusKm <= 40f -> 4
    radiusKm <= 160f -> 3
    radiusKm <= 1300f -> 2
    else -> 1
}
