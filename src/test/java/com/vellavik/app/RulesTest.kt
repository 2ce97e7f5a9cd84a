/*
 * Checks pure rules of the app without launching any UI: the radius filter, distances, geohashes,
 * database migration and upserts, album grouping, entity mapping, tip formatting and the
 * subscription store. A harness is built only for its application context. The database and
 * preference tests work on that context directly, and the others call top-level functions.
 */
package com.vellavik.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.vellavik.app.data.SubscriptionState
import com.vellavik.app.data.SubscriptionStore
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.data.db.entities.GigEntity
import com.vellavik.app.data.db.entities.toArtist
import com.vellavik.app.data.db.entities.toEntity
import com.vellavik.app.data.db.entities.toGig
import com.vellavik.app.data.db.entities.toTrack
import com.vellavik.app.data.model.Album
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.DiscoverySource
import com.vellavik.app.data.model.Track
import com.vellavik.app.data.model.toAlbums
import com.vellavik.app.dht.decodeGeohash
import com.vellavik.app.dht.encodeGeohash
import com.vellavik.app.dht.geohashInfohash
import com.vellavik.app.dht.geohashNeighbors
import com.vellavik.app.dht.geohashPrecisionForRadius
import com.vellavik.app.dht.haversineKm
import com.vellavik.app.dht.toHex
import com.vellavik.app.ui.screens.formatTipAmount
import com.vellavik.app.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var host: AppHarness

    /**
     * The harness is closed straight after it is built. These tests only use host.app.
     */
    @Before fun setUp() { host = AppHarness().also { it.close() } }

    /**
     * Every artist sits at 0,0. The distance field alone decides the filter, not the coordinates.
     */
    private fun artist(id: String, lat: Double, lng: Double, distance: Float? = null) =
        Artist(id = id, name = id, nodeUrl = "http://n/$id", lat = lat, lng = lng, distance = distance)

    private fun track(id: String, album: String, number: Int? = null, art: String? = null, title: String = id) =
        Track(id, id, "a", title, "A", album, 1000, "s", null, art, number, false, "http://node/")

    @Test
    fun radiusFilterAndDistances() {
        val vm = MainViewModel(host.app)
        val list = listOf(artist("far", 0.0, 0.0, 150f), artist("unknown", 0.0, 0.0), artist("near", 0.0, 0.0, 2f), artist("edge", 0.0, 0.0, 100f))
        // The order stays as given, with no sorting. An unknown distance is kept, 100 counts as
        // inside a 100 km radius, and 150 is dropped.
        assertEquals(listOf("unknown", "near", "edge"), vm.withRadius(list, 100f).map { it.id })
        // London to Paris is about 344 km.
        assertEquals(343.5f, haversineKm(51.5074, -0.1278, 48.8566, 2.3522), 1f)
        // Two identical points give exactly 0 km, with no tolerance.
        assertEquals(0f, haversineKm(10.0, 10.0, 10.0, 10.0), 0f)
    }

    @Test
    fun geohashEncodeDecodeNeighboursAndInfohash() {
        assertEquals("u4pruydqqvj", encodeGeohash(57.64911, 10.40744, 11))
        assertEquals("gcqd", encodeGeohash(52.48, -1.89, 4))
        val (lat, lng) = decodeGeohash("u4pruydqqvj")
        assertEquals(57.64911, lat, 1e-5)
        assertEquals(10.40744, lng, 1e-5)
        // The neighbours of a 3-character cell are cells of the same length, listed in the order
        // the function returns them.
        assertEquals(listOf("gcw", "gcx", "gcr", "gcp", "gcn", "gcj", "gcm", "gct"), geohashNeighbors("gcq"))
        // Across the antimeridian the eastern neighbour wraps to the western hemisphere.
        val east = geohashNeighbors(encodeGeohash(0.0, 179.99, 5))
        // A cell at 179.99° east must have a neighbour whose centre has a negative longitude.
        assertTrue(east.any { decodeGeohash(it).second < 0 })
        // The radius in km sets the precision: 5 gives 5, 40 gives 4, 160 gives 3 and 1300 gives
        // 2, while 1301 falls to 1. So 1300 is the last radius that keeps precision 2.
        assertEquals(listOf(5, 4, 3, 2, 1), listOf(5f, 40f, 160f, 1300f, 1301f).map { geohashPrecisionForRadius(it) })
        assertEquals(INFOHASH_GCQ, geohashInfohash("gcq").toHex())
    }

    @Test
    fun migrationFromVersionOneKeepsArtistsAndTracks() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The old database file is written by hand at the path the app opens, so the app finds and
        // migrates it on first access.
        val file = context.getDatabasePath("vellavik.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE artists (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, bio TEXT NOT NULL, genre TEXT, lat REAL NOT NULL, lng REAL NOT NULL, nodeUrl TEXT NOT NULL, publicKey TEXT NOT NULL, trackCount INTEGER NOT NULL, avatarUrl TEXT, source TEXT NOT NULL, seenAt INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE tracks (id TEXT NOT NULL PRIMARY KEY, artistId TEXT NOT NULL, title TEXT NOT NULL, artistName TEXT NOT NULL, album TEXT, durationMs INTEGER NOT NULL, streamUrl TEXT NOT NULL, artworkUrl TEXT, nodeUrl TEXT, seenAt INTEGER NOT NULL)")
            db.execSQL("INSERT INTO artists VALUES ('a1', 'Old Band', 'bio', 'folk', 52.0, -1.0, 'http://n', 'pk', 4, NULL, 'REGISTRY', 1)")
            db.execSQL("INSERT INTO tracks VALUES ('a1:t1:7', 'a1', 'Old Song', 'Old Band', NULL, 1000, 'http://n/stream/t1', NULL, NULL, 1)")
            // Setting the version to 1 makes the app's database run its migrations from version
            // one.
            db.version = 1
        }
        val db = VellaVikDatabase.get(context)
        val artist = runBlocking { db.artistDao().getById("a1") }!!.toArtist()
        // The old single genre column becomes a one-item genre list, and favourite starts as
        // false.
        assertEquals(listOf("folk"), artist.genres)
        assertFalse(artist.favourite)
        val track = runBlocking { db.trackDao().getRecent(10) }.single()
        // The old id 'a1:t1:7' loses everything up to the first colon, leaving rawId t1:7.
        assertEquals("t1:7", track.rawId)
        assertEquals("", track.album)
        assertNull(track.trackNumber)
        // The gigs table exists after migration, and it is empty for the old artist.
        assertEquals(emptyList<String>(), runBlocking { db.gigDao().getIdsByArtist("a1") })
        db.close()
    }

    @Test
    fun upsertKeepsTheUsersFavouriteAndKnownTrackCount() = runBlocking {
        val dao = VellaVikDatabase.get(host.app).artistDao()
        val entity = artist("a", 1.0, 2.0).copy(favourite = true, trackCount = 3).toEntity()
        // A single upsert stores favourite as 0 even though the entity says true.
        dao.upsert(entity)
        assertEquals(0, dao.getById("a")!!.favourite)
        dao.setFavourite("a", 1)
        // A bulk upsert keeps the stored favourite flag (1) and the known track count (3) when the
        // incoming row has 0. The name is still updated.
        dao.upsertAll(listOf(entity.copy(favourite = 0, trackCount = 0, name = "Renamed")))
        val stored = dao.getById("a")!!
        assertEquals(1, stored.favourite)
        assertEquals(3, stored.trackCount)
        assertEquals("Renamed", stored.name)
        // The raw bulk upsert writes the row as given, favourite flag included.
        dao.upsertAllRaw(listOf(entity.copy(favourite = 0)))
        assertEquals(0, dao.getById("a")!!.favourite)
    }

    @Test
    fun albumsGroupSortAndPointAtTheirArtwork() {
        val albums = listOf(
            track("b2", "B", 2), track("u", "  "), track("bx", "B", null, title = "Zed"), track("b1", "B", 1, art = "k1"),
            track("by", "B", null, title = "Alpha"), track("a1", "A", 1),
        ).toAlbums()
        // Albums are sorted by name. A blank album name ("  ") is grouped as Unknown Album.
        assertEquals(listOf("A", "B", "Unknown Album"), albums.map { it.name })
        // Numbered tracks come first by number (b1, b2), then unnumbered ones by title: Alpha (by)
        // before Zed (bx).
        assertEquals(listOf("b1", "b2", "by", "bx"), albums[1].tracks.map { it.id })
        // The artwork URL is the album key from k1 joined to the track's node URL plus
        // api/albums/{key}/artwork.
        assertEquals("http://node/api/albums/k1/artwork", albums[1].artworkUrl)
        assertNull(albums[0].artworkUrl)
        // Extra trailing slashes on the node URL are cut to one: n// becomes
        // n/api/albums/k/artwork.
        assertEquals("n/api/albums/k/artwork", Album("x", "k", "n//", emptyList()).artworkUrl)
    }

    @Test
    fun entityMappersRoundTrip() {
        val a = Artist(id = "a", name = "N", genres = listOf("folk", "jazz"), nodeUrl = "u", online = true,
            favourite = true, source = DiscoverySource.DHT)
        val e = a.toEntity()
        // Genres are stored as one comma-joined string, and booleans as 1 or 0.
        assertEquals("folk,jazz", e.genres)
        assertEquals(1, e.online)
        val back = e.copy(genres = "").toArtist()
        // An empty genre string maps back to an empty list, not to a list holding one empty
        // string.
        assertEquals(emptyList<String>(), back.genres)
        assertEquals(DiscoverySource.DHT, back.source)
        assertTrue(back.favourite)
        val t = Track("a:1", "1", "a", "T", "N", "Al", 5, "s", "w", "k", 2, true, "u")
        // The track round trip keeps every field except subscriptionRequired, which comes back
        // false.
        assertEquals(t.copy(subscriptionRequired = false), t.toEntity().toTrack())
        val g = GigEntity("g", "a", "T", "V", "C", "2027-01-01", null, "£5", null).toGig()
        assertEquals("£5", g.price)
    }

    @Test
    fun tipAmountsFormatWithTheirCurrency() {
        // The currency code is matched without regard to case. Amounts are in minor units, and
        // whole amounts drop their decimals.
        assertEquals("€15", formatTipAmount(1500, "eur"))
        assertEquals("€15.50", formatTipAmount(1550, "EUR"))
        assertEquals("£3", formatTipAmount(300, "GBP"))
        assertEquals("$0.05", formatTipAmount(5, "USD"))
        // A currency with no symbol here is shown as its code, a space and two decimals.
        assertEquals("CHF 2.50", formatTipAmount(250, "CHF"))
    }

    @Test
    fun subscriptionStateAndStoreRules() {
        val now = System.currentTimeMillis() / 1000
        // An expiry one second in the past already makes the token inactive.
        assertFalse(SubscriptionState(encodedToken = "t", expiresAt = now - 1).hasActiveToken)
        // The time left never goes below 0, even when the expiry has passed.
        assertEquals(0, SubscriptionState(expiresAt = now - 100).expiresInSeconds)
        assertTrue(SubscriptionState(encodedToken = "t", expiresAt = now + 100).hasActiveToken)

        val store = SubscriptionStore.get(host.app)
        store.saveJwt("jwt")
        store.saveToken("tok", now + 100)
        store.startPolling("poll")
        store.setError("boom")
        // After setError the error is kept, polling has stopped and the poll token is gone, while
        // the flag for a sent email stays set.
        store.state.value.let {
            assertEquals("boom", it.error)
            assertFalse(it.isPollingReattach)
            assertNull(it.reattachPollToken)
            assertTrue(it.isReattachEmailSent)
        }
        store.clearToken()
        // clearToken removes only the token. The saved JWT stays.
        assertEquals("jwt", store.jwt)
        assertNull(store.currentToken)
        store.saveToken("tok", now - 1)
        // A token saved with a past expiry is never handed out as current.
        assertNull(store.currentToken)
        store.clear()
        assertEquals(SubscriptionState(), store.state.value)
        // clear resets the state and also deletes the stored JWT from the "vellavik_subscription"
        // preferences.
        assertNull(host.app.getSharedPreferences("vellavik_subscription", Context.MODE_PRIVATE).getString("jwt", null))
    }

    private companion object {
        /**
         * The expected hex digest of the "gcq" cell's infohash.
         */
        const val INFOHASH_GCQ = "83cacf2b9afe77fcb0b418def2b611948534e3b6"
    }
}
