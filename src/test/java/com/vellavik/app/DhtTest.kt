/*
 * Tests the app's DHT discovery end to end and its DHT building blocks on their own. The first two
 * tests turn off the server setting, point the bootstrap property at a DhtStandIn or at an address
 * where nothing answers, launch MainActivity, and check the status sequence, the discovered
 * artist, the saved node list and the blocked-UDP hint. The rest drive DhtClient directly against
 * FakeNode UDP sockets that send scripted KRPC replies, and check Bencode's key order and how it
 * handles truncated, malformed and deeply nested input. Each test gets a new AppHarness, and the
 * bootstrap property is put back afterwards.
 */
package com.vellavik.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.vellavik.app.data.model.DiscoverySource
import com.vellavik.app.dht.Bencode
import com.vellavik.app.dht.DhtClient
import com.vellavik.stubs.DhtStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class DhtTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHarness
    /**
     * Read once when the test instance is built, before any test changes it, so tearDown can put
     * it back.
     */
    private val defaultBootstrap = System.getProperty("vellavik.dht.bootstrap")

    /**
     * A new harness per test resets the app's singletons and starts fresh servers.
     */
    @Before fun setUp() { host = AppHarness() }

    @After fun tearDown() {
        host.close()
        System.setProperty("vellavik.dht.bootstrap", defaultBootstrap)
    }

    private fun dhtOnlyStart(bootstrap: String) {
        System.setProperty("vellavik.dht.bootstrap", bootstrap)
        // commit writes synchronously, so the setting is in place before the activity reads it;
        // with the server off, discovery has to come from the DHT.
        host.app.getSharedPreferences("vellavik_settings", Context.MODE_PRIVATE).edit().putBoolean("server_enabled", false).commit()
        host.grantLocation(52.48, -1.89)
    }

    @Test
    fun artistsAnnouncedInTheDhtAreStoredAndListed() {
        // inRegistry is false, so the registry cannot list this artist and the DHT is the only
        // route to it.
        val node = host.artist("peer", "Digbeth Peer", 52.475, -1.883, genres = listOf("electronic"), inRegistry = false)
        // The DhtStandIn announces the node's port at the artist's position.
        val dht = DhtStandIn(listOf(Triple(52.475, -1.883, node.port)))
        try {
            dhtOnlyStart("127.0.0.1:${dht.port}")
            val activity = host.launch()
            val vm = host.viewModel(activity)
            val statuses = mutableListOf<String>()
            // Collects on the main thread and records a status only when it differs from the last
            // one, so repeated values collapse.
            val watch = CoroutineScope(Dispatchers.Main).launch { vm.ui.collect { if (statuses.lastOrNull() != it.dhtStatus) statuses += it.dhtStatus } }
            host.waitFor(30_000) { vm.ui.value.dhtStatus == "done" }
            watch.cancel()
            // Leading idle values are dropped, since collection may begin before the scan starts.
            assertEquals(listOf("scanning", "done"), statuses.dropWhile { it == "idle" })
            host.waitFor { vm.ui.value.discoverArtists.isNotEmpty() }
            val artist = vm.ui.value.discoverArtists.single()
            assertEquals("Digbeth Peer", artist.name)
            assertEquals(DiscoverySource.DHT, artist.source)
            // No nearby-artists request reached the registry, so the artist came from the DHT
            // alone.
            assertTrue(host.registry.requests.none { it.contains("/api/artists/near") })
            compose.onNodeWithText("Discover").performClick()
            compose.onNodeWithText("Digbeth Peer").assertIsDisplayed()
            compose.onNodeWithText("Map").performClick()
            // An IPv4 node answered, so the blocked-UDP hint must not be shown.
            compose.onNodeWithText("DHT: carrier blocking UDP", substring = true).assertDoesNotExist()
            val saved = host.app.getSharedPreferences("vellavik", Context.MODE_PRIVATE).getString("dht_nodes", "")!!
            // Answering nodes are saved in the "vellavik" preferences as host|port entries; the
            // saved string is the failure message.
            assertTrue(saved, saved.contains("127.0.0.1|${dht.port}"))
        } finally {
            dht.stop()
        }
    }

    @Test
    fun noReachableIpv4NodeShowsTheHint() {
        // A bootstrap address with no DHT node behind it, so no IPv4 node ever answers.
        dhtOnlyStart("127.0.0.1:9")
        val vm = host.viewModel(host.launch())
        host.waitFor(30_000) { vm.ui.value.dhtStatus == "done" }
        // The full hint text has to be on screen once the scan reports done.
        compose.onNodeWithText("DHT: carrier blocking UDP — only IPv6 nodes reachable").assertIsDisplayed()
    }

    /** A KRPC node on 127.0.0.1 that answers each query with [answer] (null: stays silent). */
    private class FakeNode(val answer: (Map<String, Any?>) -> List<ByteArray>?) {
        /**
         * A fixed 20-byte node id, the length KRPC node ids have.
         */
        val id = ByteArray(20) { (it * 7 + 3).toByte() }
        /**
         * Port 0 makes the system pick a free loopback port.
         */
        val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
        val port get() = socket.localPort
        init {
            // A daemon thread, so an open node does not keep the JVM alive; closing the socket
            // makes receive throw, which ends the loop.
            thread(isDaemon = true) {
                val buf = ByteArray(65536)
                while (!socket.isClosed) {
                    val p = DatagramPacket(buf, buf.size)
                    try { socket.receive(p) } catch (e: Exception) { break }
                    @Suppress("UNCHECKED_CAST")
                    val msg = Bencode.decode(buf.copyOf(p.length)) as Map<String, Any?>
                    // Each packet in the answer goes back to the sender in list order; null sends
                    // nothing.
                    answer(msg)?.forEach { socket.send(DatagramPacket(it, it.size, p.address, p.port)) }
                }
            }
        }
        /**
         * Builds a KRPC response echoing the query's transaction id; entries of r are merged after
         * id, so they would replace it.
         */
        fun reply(query: Map<String, Any?>, r: Map<String, Any>) =
            Bencode.encode(mapOf("t" to query["t"], "y" to "r", "r" to mapOf("id" to id) + r))
        /**
         * Compact node info: the 20-byte id, the four IPv4 bytes, then the port high byte first,
         * 26 bytes in all.
         */
        fun compact(): ByteArray = id + byteArrayOf(127, 0, 0, 1, (port shr 8).toByte(), port.toByte())
    }

    private fun <T> withClient(seeds: List<FakeNode>, block: suspend (DhtClient) -> T): T {
        // Clears the bootstrap property before the client starts, leaving the seeded nodes as its
        // starting point.
        System.setProperty("vellavik.dht.bootstrap", "")
        // SupervisorJob keeps one failed child from cancelling the client's other coroutines.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val client = DhtClient(scope)
        client.start()
        client.seedNodes(seeds.map { InetAddress.getByName("127.0.0.1") to it.port })
        // Cleanup runs even when block throws; closing the seed sockets ends their receive
        // threads.
        try { return runBlocking { block(client) } } finally { client.stop(); scope.cancel(); seeds.forEach { it.socket.close() } }
    }

    private val peer = byteArrayOf(127, 0, 0, 1, 0x1F, 0x90.toByte()) // 127.0.0.1:8080
    /**
     * A 20-byte infohash, the length get_peers lookups use.
     */
    private val infohash = ByteArray(20) { 1 }

    @Test
    fun getPeersGathersValuesFollowsCloserNodesAndSurvivesTimeoutsAndJunk() {
        lateinit var holder: FakeNode
        // Answers every query with a values list holding the one peer.
        holder = FakeNode { q -> listOf(holder.reply(q, mapOf("values" to listOf(peer)))) }
        // A node that knows no peers but points at the holder.
        lateinit var pointer: FakeNode
        // The pointer's nodes field carries the holder's compact info, so the client has to follow
        // it to find the peer.
        pointer = FakeNode { q -> listOf(pointer.reply(q, mapOf("nodes" to holder.compact()))) }
        // Never replies, so the client's query to it can only time out.
        val silent = FakeNode { null }
        // Junk first, then a proper answer to the same transaction.
        lateinit var noisy: FakeNode
        // The first packet is truncated bencode and the second is not bencode at all; the third
        // replies with an empty nodes string.
        noisy = FakeNode { q -> listOf("d1:y1:r".toByteArray(), byteArrayOf(0, 1, 2), noisy.reply(q, mapOf("nodes" to ByteArray(0)))) }

        // The holder is not a seed, and the lookup still has to reach it past the silent and noisy
        // seeds.
        val peers = withClient(listOf(pointer, silent, noisy)) { it.getPeers(infohash) }
        // Exactly one peer, decoded from its six compact bytes.
        assertEquals(listOf(InetAddress.getByName("127.0.0.1") to 8080), peers)

        // A short (malformed) peer entry is skipped; a node that never answers gives nothing.
        lateinit var only: FakeNode
        // The second value is two bytes long, shorter than a six-byte compact peer.
        only = FakeNode { q -> listOf(only.reply(q, mapOf("values" to listOf(peer, byteArrayOf(1, 2))))) }
        // Only the well-formed entry counts.
        assertEquals(1, withClient(listOf(only)) { it.getPeers(infohash) }.size)
        // A lone silent seed ends in an empty list rather than an exception.
        assertEquals(emptyList<Any>(), withClient(listOf(FakeNode { null })) { it.getPeers(infohash) })
    }

    @Test
    fun bencodeEdgeCases() {
        // Keys are given out of order, b before a, and the byte string holds a negative and a zero
        // byte.
        val value = mapOf("b" to listOf(1L, -42L, "x"), "a" to mapOf("k" to byteArrayOf(-1, 0, 58)))
        val encoded = Bencode.encode(value)
        // Keys come out sorted, so a is encoded before b; ISO-8859-1 maps each byte to one char,
        // which makes the prefix comparable as text.
        assertEquals("d1:ad1:k3:", String(encoded, 0, 10, Charsets.ISO_8859_1))
        @Suppress("UNCHECKED_CAST")
        val decoded = Bencode.decode(encoded) as Map<String, Any?>
        // Byte strings decode as ByteArray, with negative and zero bytes intact.
        assertArrayEquals(byteArrayOf(-1, 0, 58), (decoded["a"] as Map<String, Any?>)["k"] as ByteArray)
        val list = decoded["b"] as List<*>
        // Integers decode as Long, negatives included.
        assertEquals(listOf(1L, -42L), list.take(2))
        // Text strings also come back as ByteArray, not String.
        assertArrayEquals("x".toByteArray(), list[2] as ByteArray)
        // A length prefix that runs past the input gives null at top level, and empty input gives
        // null too.
        assertNull(Bencode.decode("5:ab".toByteArray()))
        assertNull(Bencode.decode(ByteArray(0)))
        // An integer with no digits fails while parsing the number, while one with no terminator
        // fails as an argument error.
        assertThrows<NumberFormatException> { Bencode.decode("ie".toByteArray()) }
        assertThrows<IllegalArgumentException> { Bencode.decode("i12".toByteArray()) }
        // Inside a list the same overrunning string throws instead of returning null.
        assertThrows<IllegalArgumentException> { Bencode.decode("l5:abe".toByteArray()) }
        // 200 000 nested list openings have to be refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { Bencode.decode(ByteArray(200_000) { 'l'.code.toByte() }) }
    }

    /**
     * Any throwable is caught and checked against T; the failure for no throw sits after the try,
     * so the catch cannot swallow it.
     */
    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try { block() } catch (e: Throwable) {
            assertTrue("expected ${T::class.simpleName}, got $e", e is T); return
        }
        throw AssertionError("expected ${T::class.simpleName}")
    }
}
