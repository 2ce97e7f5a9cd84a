/*
 * Drives the launched app through discovery by the registry: the map and its controls, the
 * Discover list with search and favourites, the settings switches, live registry events and the
 * sync worker. Each test builds a fresh AppHarness, adds artists (each gets its own entry in
 * host.nodes, in the order added), grants a location and launches MainActivity. It then works the
 * UI through the Compose rule, or the MapView and view model directly. host.waitFor and
 * host.advance let background work finish or time pass before the next check. Compose lookups need
 * a launched activity, so every UI test starts from startWithArtists.
 */
package com.vellavik.app

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.vellavik.app.data.MapTheme
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.worker.ArtistSyncWorker
import com.vellavik.stubs.Geo
import com.vellavik.stubs.RegistryStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric runs these tests with native graphics and a fixed 400×760 dp screen, so node bounds
 * and map pixel positions are the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class DiscoveryTest {
    /**
     * The rule is empty because host.launch starts the activity; the rule only finds and drives
     * its composables.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHarness

    /**
     * Every test gets a new harness, so no artists, requests or stored preferences carry over from
     * a previous test.
     */
    @Before fun setUp() { host = AppHarness() }

    @After fun tearDown() = host.close()

    /** Three artists around Birmingham (52.48, -1.89): 5 km, 30 km and 500 km away. */
    private fun startWithArtists(): MainActivity {
        host.artist("near", "Near Band", 52.52, -1.87, city = "Sutton", genres = listOf("jazz"))
        host.artist("mid", "Mid Band", 52.22, -1.79, city = "Stratford", genres = listOf("folk"))
        // This artist is 500 km out, beyond the 100 km default radius. It is stored and drawn on
        // the map but never listed in Discover.
        host.artist("far", "Far Band", 56.0, -3.2, city = "Edinburgh", genres = listOf("rock"))
        host.grantLocation(52.48, -1.89)
        // The wait below needs both lists: discoverArtists is filtered by radius (2 of 3), while
        // artists holds everything stored (3).
        val activity = host.launch()
        // The periodic sync runs at start too and stores the whole delta, the far artist included.
        host.waitFor { host.viewModel(activity).ui.value.let { it.discoverArtists.size == 2 && it.artists.size == 3 } }
        return activity
    }

    /**
     * Both non-null assertions fail the test at once if the content view holds no MapView.
     */
    private fun mapView(activity: MainActivity): MapView =
        AppHarness.findMapView(activity.findViewById<View>(android.R.id.content)!!)!!

    /**
     * Compares vertical positions in root coordinates, so a smaller top means the row is drawn
     * higher in the list.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun registryArtistsShowOnTheMapAndInDiscoverByDistance() {
        val activity = startWithArtists()
        // The node count covers all three stored artists, the far one included.
        compose.onNodeWithText("3 nodes").assertIsDisplayed()
        compose.waitForIdle()
        // One marker per artist, and the cross at the user's position.
        assertEquals(3 + 1, mapView(activity).overlays.filterIsInstance<Marker>().size)

        compose.onNodeWithText("Discover").performClick()
        compose.onNodeWithText("2 artists on the network").assertIsDisplayed()
        // The user is at 52.48,-1.89, about 5 km from Near Band and 30 km from Mid Band, so the
        // list is sorted by distance with Near Band first.
        assertTrue(top("Near Band") < top("Mid Band"))
        compose.onNodeWithText("Far Band").assertDoesNotExist()
    }

    @Test
    fun switchesPersistAndBothOffWarnsAndSkipsTheRegistry() {
        val activity = startWithArtists()
        compose.onNodeWithText("Settings").performClick()
        // The first switch is the server source and the second is DHT, as the preference checks
        // below show.
        val switches = compose.onAllNodes(isToggleable())
        switches[0].performClick()
        switches[1].performClick()
        compose.onNodeWithText("Both discovery sources are off", substring = true).assertIsDisplayed()
        val prefs = host.app.getSharedPreferences("vellavik_settings", Context.MODE_PRIVATE)
        // The default of true makes the check fail if the key was never written, not just if it
        // was written as true.
        assertFalse(prefs.getBoolean("server_enabled", true))
        assertFalse(prefs.getBoolean("dht_enabled", true))

        // The request log is cleared so that only requests made by this refresh are checked.
        host.registry.requests.clear()
        host.viewModel(activity).refreshAll()
        // Moving the clock on gives the refresh time to issue any requests before the log is
        // inspected.
        host.advance(1_000)
        compose.waitForIdle()
        assertTrue(host.registry.requests.none { it.contains("/api/artists/near") })
        // Turning the server source back on removes the warning and, with no refresh call, leads
        // to the nearby query again.
        switches[0].performClick()
        compose.onNodeWithText("Both discovery sources are off", substring = true).assertDoesNotExist()
        host.waitFor { host.registry.requests.any { it.contains("/api/artists/near") } }
    }

    @Test
    fun mapControlsSteerRadiusCentreThemeModeAndTaps() {
        val activity = startWithArtists()
        val vm = host.viewModel(activity)
        val map = mapView(activity)

        // Long-press pins the centre; distances are measured from it and the hint shows.
        fun longPressAt(lat: Double, lng: Double) {
            // Turns the geo point into screen pixels with the map's current projection, so the
            // press lands on that spot at any zoom.
            val p = map.projection.toPixels(org.osmdroid.util.GeoPoint(lat, lng), null)
            val t = SystemClock.uptimeMillis()
            // Only ACTION_DOWN is sent, with no UP, so the press stays held while the clock moves
            // 1.1 s ahead.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
            host.advance(1_100)
        }
        longPressAt(52.22, -1.79)
        compose.onNodeWithText("Centre pinned — hold 2s to repin").assertIsDisplayed()
        // The tolerance of 0.05° allows for pixel rounding when the press point is turned back
        // into coordinates.
        assertEquals(52.22, vm.ui.value.centreLat!!, 0.05)
        // From a pin on Mid Band, Mid is 0 km away and Near is about 34 km away (0.30° of latitude
        // ≈ 33 km, 0.08° of longitude ≈ 5.5 km). That gives mid, near, and Far stays beyond 100
        // km.
        assertEquals(listOf("mid", "near"), vm.ui.value.discoverArtists.map { it.id })

        // Radius slider: the label, the Discover filter and the ring follow it.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        // The slider has no text, so it is found as the only node with a SetProgress action.
        compose.onNodeWithText("Radius: 20km").assertIsDisplayed()
        // At 20 km the 34 km gap between the pin and Near Band drops Near, so only Mid remains.
        assertEquals(listOf("mid"), vm.ui.value.discoverArtists.map { it.id })
        assertTrue(map.overlays.any { it is com.vellavik.app.ui.screens.RadiusCircleOverlay })
        // Repinning at an artist the radius hid brings it in; a wider radius brings the rest back.
        longPressAt(52.52, -1.87)
        // With the pin now on Near Band, the 34 km gap shuts out Mid in the same way.
        assertEquals(listOf("near"), vm.ui.value.discoverArtists.map { it.id })
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        // Widening to 100 km lets Mid back in, sorted after Near by distance from the new pin.
        assertEquals(listOf("near", "mid"), vm.ui.value.discoverArtists.map { it.id })

        // Centre-on-user asks for a recentre.
        val before = vm.ui.value.centreRequest
        compose.onNodeWithContentDescription("Centre on my location").performClick()
        // centreRequest is a counter, so each press raises it by exactly one whatever its starting
        // value.
        assertEquals(before + 1, vm.ui.value.centreRequest)

        // Theme swatches: light is persisted and switches the tile source.
        val swatches = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.size.width == 20 && it.size.height == 20 }.sortedBy { it.boundsInRoot.left }
        // The swatches are the only clickable nodes sized 20×20 px. Sorted left to right they are
        // three, and the middle one is light.
        assertEquals(3, swatches.size)
        // A matcher by semantics id finds that one node again, since the swatches carry no text or
        // description.
        compose.onNode(SemanticsMatcher("light swatch") { it.id == swatches[1].id }).performClick()
        compose.waitForIdle()
        // The theme is stored as its enum ordinal under map_theme. A default of -1 makes the check
        // fail if nothing was written.
        assertEquals(MapTheme.LIGHT.ordinal, host.app.getSharedPreferences("vellavik_settings", Context.MODE_PRIVATE).getInt("map_theme", -1))
        assertEquals("CartoLight", map.tileProvider.tileSource.name())

        // A tap on one marker opens its artist.
        fun tapAt(lat: Double, lng: Double) {
            // The tap is sent straight to the single MapEventsOverlay, as a confirmed single tap
            // at the marker's pixel position.
            val p = map.projection.toPixels(org.osmdroid.util.GeoPoint(lat, lng), null)
            val t = SystemClock.uptimeMillis()
            map.overlays.filterIsInstance<MapEventsOverlay>().single()
                .onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0), map)
        }
        // At zoom 12, Near and Mid are far apart on screen, so a tap at Near's point hits only its
        // marker.
        map.controller.setZoom(12.0)
        // runOnIdle sends the tap on the main thread once Compose has settled.
        compose.runOnIdle { tapAt(52.52, -1.87) }
        host.waitFor { vm.ui.value.selectedArtistTracks.isNotEmpty() }
        compose.onNodeWithText("Near Band Song").assertIsDisplayed()
        compose.onNodeWithContentDescription("Close").performClick()

        // Gigs mode: gigs come from the nodes and show as pins; a pin opens its artist on Gigs.
        host.nodes[0].gigs = listOf(mapOf("id" to "g1", "title" to "Spring Show", "venue" to "Hall", "city" to "Sutton", "date" to "2027-04-01"))
        compose.onNodeWithText("Gigs").performClick()
        host.waitFor { vm.ui.value.gigs.size == 1 }
        compose.onNodeWithText("1 gigs").assertIsDisplayed()
        // The check proves the gig came from a request to the node itself.
        assertTrue(host.nodes[0].requests.contains("GET /api/gigs"))
        compose.runOnIdle { tapAt(52.52, -1.87) }
        host.waitFor { vm.ui.value.selectedArtistGigs.isNotEmpty() }
        compose.onNodeWithText("Spring Show").assertIsDisplayed()
        compose.onNodeWithContentDescription("Close").performClick()

        // Two markers under one tap open the chooser.
        compose.onNodeWithText("Nodes").performClick()
        // At zoom 3 the 34 km between Near and Mid is only a few pixels, so a tap between them
        // hits both markers.
        map.controller.setZoom(3.0)
        compose.runOnIdle { tapAt(52.4, -1.85) }
        compose.onNodeWithText("Artists").assertIsDisplayed()
        compose.onNodeWithText("Mid Band").performClick()
        host.waitFor { vm.ui.value.selectedArtistTracks.isNotEmpty() }
        compose.onNodeWithText("Mid Band Song").assertIsDisplayed()
    }

    @Test
    fun discoverSearchesFavouritesAndExpandsArtists() {
        val activity = startWithArtists()
        val vm = host.viewModel(activity)
        compose.onNodeWithText("Discover").performClick()
        val search = compose.onNode(hasSetTextAction())
        // The query matches Mid Band by its city.
        search.performTextInput("stratford")
        compose.onNodeWithText("Mid Band").assertIsDisplayed()
        compose.onNodeWithText("Near Band").assertDoesNotExist()
        // A row that is no favourite yet has the button that makes it one.
        compose.onNodeWithContentDescription("Add favourite").performClick()
        search.performTextClearance()
        // An upper-case query still matches the lower-case genre "jazz", so matching ignores case.
        search.performTextInput("JAZZ")
        compose.onNodeWithText("Near Band").assertIsDisplayed()
        compose.onNodeWithText("Mid Band").assertDoesNotExist()
        search.performTextClearance()
        search.performTextInput("polka")
        compose.onNodeWithText("No results for \"polka\"").assertIsDisplayed()
        search.performTextClearance()

        // The favourite added above is saved in the background, so the test waits before looking
        // for the FAVOURITES header.
        host.waitFor { vm.ui.value.favouriteArtists.size == 1 }
        compose.onNodeWithText("FAVOURITES").assertIsDisplayed()

        // Near Band may now appear in more than one place, so the first match is clicked.
        compose.onAllNodesWithText("Near Band")[0].performClick()
        host.waitFor { vm.ui.value.selectedArtistTracks.isNotEmpty() }
        compose.onNodeWithText("Near Band Song").performClick()
        host.waitFor { vm.playerState.value.currentTrack?.title == "Near Band Song" }

        // Only Mid Band is a favourite, so the first Remove button belongs to it. Removing it
        // empties the list and its header goes away.
        compose.onAllNodesWithContentDescription("Remove favourite")[0].performClick()
        host.waitFor { vm.ui.value.favouriteArtists.isEmpty() }
        compose.onNodeWithText("FAVOURITES").assertDoesNotExist()
    }

    @Test
    fun liveEventsChangeStoredArtistsAndReloadTheOpenOne() {
        val activity = startWithArtists()
        val vm = host.viewModel(activity)
        // Events can only arrive once the app holds exactly one open stream to the registry.
        host.waitFor { host.registry.openStreams() == 1 }
        host.registry.pushEvent("artist:offline", """{"artistId":"near"}""")
        // Each event is applied to the stored artist, so the Discover entry changes without a
        // refresh.
        host.waitFor { vm.ui.value.discoverArtists.first { it.id == "near" }.online.not() }
        // An online event carries the artist's endpoint, which replaces the artist's nodeUrl.
        host.registry.pushEvent("artist:online", """{"artistId":"near","endpointUrl":"http://127.0.0.1:1"}""")
        host.waitFor { vm.ui.value.discoverArtists.first { it.id == "near" }.let { it.online && it.nodeUrl == "http://127.0.0.1:1" } }

        vm.selectArtist(vm.ui.value.discoverArtists.first { it.id == "mid" })
        host.waitFor { vm.ui.value.selectedArtistTracks.isNotEmpty() }
        // host.nodes[1] is Mid Band's node. A track is added there before the event, so only a
        // reload can show it.
        host.nodes[1].tracks = host.nodes[1].tracks + AppHarness.track("mid-t2", "New Single")
        host.registry.pushEvent("catalog:updated", """{"artistId":"mid"}""")
        host.waitFor { vm.ui.value.selectedArtistTracks.any { it.title == "New Single" } }

        // A dropped stream is reopened after the 2 s backoff.
        host.registry.dropStreams()
        host.waitFor { host.registry.openStreams() == 0 }
        // Real time passes while the test clock stands still. No reconnect in that time shows the
        // reopen waits for the 2 s delay on the test clock.
        Thread.sleep(300)
        assertEquals(0, host.registry.openStreams())
        host.advance(2_000)
        host.waitFor { host.registry.openStreams() == 1 }
    }

    @Test
    fun syncWorkerPagesThroughTheDeltaAndKeepsItsCursor() {
        val registry = host.registry
        // This loads 201 registry records, 0.001° of latitude apart and geohashed at precision 9,
        // all with the same genre and endpoint.
        repeat(201) { i ->
            registry.putArtist(RegistryStandIn.ArtistRecord("s$i", "Synced $i", "", listOf("pop"),
                Geo.encode(52.0 + i / 1000.0, -1.0, 9), "Coventry", "http://127.0.0.1:1", "pk", 1, "sig", true))
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The worker runs directly through the WorkManager test builder, with no activity started.
        val worker = TestListenableWorkerBuilder<ArtistSyncWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The 201 records must arrive in exactly two delta requests. The last one, s200, must end
        // up in the database.
        assertEquals(2, registry.requests.count { it.contains("/api/sync/delta") })
        // The cursor is kept in the "vellavik" preferences, a different file from
        // "vellavik_settings" used for the switches.
        val cursor = context.getSharedPreferences("vellavik", Context.MODE_PRIVATE).getLong("last_sync_ms", 0)
        assertTrue(cursor > 0)
        val stored = runBlocking { VellaVikDatabase.get(context).artistDao().getById("s200") }
        assertEquals("Synced 200", stored!!.name)

        // Nothing new: one more call, the cursor stays.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The second run makes one more delta request, finds nothing new and leaves the cursor
        // unchanged.
        assertEquals(cursor, context.getSharedPreferences("vellavik", Context.MODE_PRIVATE).getLong("last_sync_ms", 0))
    }
}
