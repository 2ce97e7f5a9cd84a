/*
 * Finds DHT nodes and the peers stored under an infohash by exchanging bencoded KRPC messages over
 * one UDP socket. start must run first: without a socket every query returns null and each lookup
 * ends empty. A query parks a CompletableDeferred in pending under its two-byte transaction id,
 * and the receive loop completes it through handlePacket when the reply arrives. lookup queries up
 * to K nodes per round for at most MAX_ROUNDS rounds, and answering nodes fill routing, which
 * later starts getPeers.
 */
package com.vellavik.app.dht

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

private const val TAG = "DhtClient"
private const val TIMEOUT_MS = 5_000L
private const val MAX_PACKET = 65536
/**
 * K is both the number of nodes queried per round and the number taken from the routing table to
 * start a lookup.
 */
private const val K = 8
private const val MAX_ROUNDS = 6
/**
 * Once the table holds this many nodes, new nodes are not added and existing entries are not
 * updated; nothing is ever removed.
 */
private const val MAX_ROUTING = 500
private const val DEFAULT_ROUTERS =
    "router.bittorrent.com:6881,dht.transmissionbt.com:6881,router.utorrent.com:6881"

/**
 * A BitTorrent DHT (BEP 5) client speaking KRPC over UDP: it bootstraps a routing table with
 * find_node towards its own id, walks get_peers towards an infohash gathering the peers' values,
 * and answers ping. The bootstrap routers come from the system property vellavik.dht.bootstrap
 * (host:port, comma separated), the public routers by default.
 */
class DhtClient(private val scope: CoroutineScope) {
    private val nodeId = ByteArray(20).also { SecureRandom().nextBytes(it) }
    /**
     * Keyed by the transaction id read as a Latin-1 string, since ByteArray keys would compare by
     * identity.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Map<String, Any?>>>()
    /**
     * Keyed by "host|port", so a known endpoint answering with a new id replaces its old entry.
     */
    private val routing = ConcurrentHashMap<String, DhtNode>()
    private val seeds = CopyOnWriteArrayList<Pair<InetAddress, Int>>()
    private val nextTransaction = AtomicInteger(SecureRandom().nextInt(0x10000))
    @Volatile private var socket: DatagramSocket? = null
    private var receiveJob: Job? = null

    fun start() {
        // Calling start again while a socket is open does nothing; port 0 lets the system pick a
        // free port.
        if (socket != null) return
        val s = DatagramSocket(0)
        socket = s
        receiveJob = scope.launch(Dispatchers.IO) { receiveLoop(s) }
    }

    fun stop() {
        receiveJob?.cancel()
        // Closing the socket makes the blocked receive throw, ending the receive loop; cancelling
        // the deferreds stops waiting queries before their timeout.
        socket?.close()
        socket = null
        pending.values.forEach { it.cancel() }
        pending.clear()
    }

    fun seedNodes(nodes: List<Pair<InetAddress, Int>>) {
        seeds.addAll(nodes)
    }

    fun getRoutingSnapshot(): List<Pair<InetAddress, Int>> = routing.values.map { it.address to it.port }

    fun ipv4NodeCount(): Int = routing.values.count { it.address is Inet4Address }

    /** find_node towards our own id, from the seeds and routers, until no closer node answers. */
    suspend fun bootstrap() {
        val start = (seeds + bootstrapRouters()).distinct()
        lookup(nodeId, start, "find_node", mapOf("id" to nodeId, "target" to nodeId))
        Log.d(TAG, "bootstrap: ${routing.size} nodes in the routing table")
    }

    /** The peers announced under [infohash], found by walking get_peers towards it. */
    suspend fun getPeers(infohash: ByteArray): List<Pair<InetAddress, Int>> {
        // Seeds and routers are used only while the routing table is empty.
        val start = closest(infohash).ifEmpty { seeds + bootstrapRouters() }
        return lookup(infohash, start, "get_peers", mapOf("id" to nodeId, "info_hash" to infohash))
    }

    /** Queries the closest unasked nodes round by round; returns the values the answers held. */
    private suspend fun lookup(
        target: ByteArray,
        start: List<Pair<InetAddress, Int>>,
        method: String,
        args: Map<String, Any>,
    ): List<Pair<InetAddress, Int>> {
        val asked = mutableSetOf<Pair<InetAddress, Int>>()
        val values = LinkedHashSet<Pair<InetAddress, Int>>()
        var candidates = start
        repeat(MAX_ROUNDS) {
            // Candidates arrive closest first, so this takes up to K of the nearest endpoints not
            // yet asked; each endpoint is asked at most once per lookup.
            val batch = candidates.filter { it !in asked }.take(K)
            if (batch.isEmpty()) return values.toList()
            asked += batch
            // A null answer, from a timeout, error reply or IOException, only drops that node from
            // the round.
            val answers = coroutineScope {
                batch.map { (addr, port) -> async { query(addr, port, method, args) } }.awaitAll()
            }
            val closer = mutableListOf<DhtNode>()
            for (r in answers.filterNotNull()) {
                (r["values"] as? List<*>)?.let { list -> values += parseCompactPeers(list.filterIsInstance<ByteArray>()) }
                (r["nodes"] as? ByteArray)?.let { closer += parseCompactNodeInfo(it) }
                (r["nodes6"] as? ByteArray)?.let { closer += parseCompactNodeInfo6(it) }
            }
            // The next round considers only nodes named in this round's answers, ordered by XOR
            // distance of their claimed ids to target; earlier unasked candidates are not carried
            // over.
            candidates = closer.distinctBy { it.address to it.port }
                .sortedWith { a, b -> compareDistance(a.id, b.id, target) }
                .map { it.address to it.port }
        }
        return values.toList()
    }

    /** Sends one KRPC query; the answer's "r" dictionary, or null on an error, timeout or no socket. */
    private suspend fun query(addr: InetAddress, port: Int, method: String, args: Map<String, Any>): Map<String, Any?>? {
        val s = socket ?: return null
        // The counter wraps within 16 bits and is split big-endian, e.g. 0x1234 becomes the bytes
        // 0x12 0x34.
        val t = nextTransaction.getAndIncrement() and 0xFFFF
        val tid = byteArrayOf((t shr 8).toByte(), t.toByte())
        val key = String(tid, Charsets.ISO_8859_1)
        val answer = CompletableDeferred<Map<String, Any?>>()
        // Registered before sending so that an immediate reply still finds its waiter.
        pending[key] = answer
        return try {
            send(s, addr, port, mapOf("t" to tid, "y" to "q", "q" to method, "a" to args))
            val msg = withTimeoutOrNull(TIMEOUT_MS) { answer.await() } ?: return null
            if (msg["y"].asText() != "r") return null
            // A responder whose id has 20 bytes enters routing; nodes merely listed in answers
            // enter only after answering a query themselves.
            @Suppress("UNCHECKED_CAST")
            val r = msg["r"] as? Map<String, Any?> ?: return null
            (r["id"] as? ByteArray)?.takeIf { it.size == 20 }?.let { remember(DhtNode(it, addr, port)) }
            r
        } catch (e: IOException) {
            Log.d(TAG, "$method to ${addr.hostAddress}:$port failed: ${e.message}")
            null
        } finally {
            // Runs on every path, so a reply arriving after the timeout finds no waiter and is
            // dropped.
            pending.remove(key)
        }
    }

    private fun receiveLoop(s: DatagramSocket) {
        val buf = ByteArray(MAX_PACKET)
        while (!s.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (e: IOException) {
                break
            }
            // The buffer is reused, so each datagram is copied out at its own length before
            // decoding.
            handlePacket(buf.copyOf(packet.length), packet.address, packet.port)
        }
    }

    /** Routes an answer or error to its waiting query and answers ping; malformed packets are dropped. */
    private fun handlePacket(data: ByteArray, addr: InetAddress, port: Int) {
        @Suppress("UNCHECKED_CAST")
        val msg = runCatching { Bencode.decode(data) as? Map<String, Any?> }.getOrNull() ?: return
        val tid = msg["t"] as? ByteArray ?: return
        // Replies with an unknown transaction id are ignored, and a duplicate reply cannot
        // complete a deferred twice.
        when (msg["y"].asText()) {
            "r", "e" -> pending[String(tid, Charsets.ISO_8859_1)]?.complete(msg)
            "q" -> if ((msg["q"].asText()) == "ping") {
                socket?.let { s ->
                    runCatching { send(s, addr, port, mapOf("t" to tid, "y" to "r", "r" to mapOf("id" to nodeId))) }
                }
            }
        }
    }

    private fun send(s: DatagramSocket, addr: InetAddress, port: Int, msg: Map<String, Any>) {
        val bytes = Bencode.encode(msg)
        s.send(DatagramPacket(bytes, bytes.size, addr, port))
    }

    private fun remember(node: DhtNode) {
        if (routing.size < MAX_ROUTING) routing["${node.address.hostAddress}|${node.port}"] = node
    }

    private fun closest(target: ByteArray): List<Pair<InetAddress, Int>> =
        routing.values.sortedWith { a, b -> compareDistance(a.id, b.id, target) }
            .take(K).map { it.address to it.port }

    /**
     * Splitting at the last colon lets the host itself contain colons; entries with no colon or
     * empty host, unresolvable hosts and bad ports are skipped.
     */
    private fun bootstrapRouters(): List<Pair<InetAddress, Int>> =
        System.getProperty("vellavik.dht.bootstrap", DEFAULT_ROUTERS)
            .split(",").mapNotNull { entry ->
                val sep = entry.trim().lastIndexOf(':')
                if (sep <= 0) return@mapNotNull null
                runCatching {
                    InetAddress.getByName(entry.trim().substring(0, sep)) to entry.trim().substring(sep + 1).toInt()
                }.getOrNull()
            }

    /**
     * Bencoded strings decode to ByteArray, so message fields become text this way before
     * comparison; anything else gives null.
     */
    private fun Any?.asText(): String? = (this as? ByteArray)?.toString(Charsets.ISO_8859_1)
}

/** Compares the XOR distances of [a] and [b] to [target], as unsigned big-endian numbers. */
internal fun compareDistance(a: ByteArray, b: ByteArray, target: ByteArray): Int {
    // The first differing byte decides by its difference: for target 00.., a 03.. and b 05.. the
    // result is -2, so a is closer; a and b must be at least as long as target.
    for (i in target.indices) {
        val da = (a[i].toInt() xor target[i].toInt()) and 0xFF
        val db = (b[i].toInt() xor target[i].toInt()) and 0xFF
        if (da != db) return da - db
    }
    return 0
}
