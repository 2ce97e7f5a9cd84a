/*
 * Tests the artist sheet, charts, player, play reporting and the favourite-check worker against a
 * launched app. Each test adds two artists near the user, both within the default radius, and
 * launches the activity. open selects one of them through the view model and waits for its tracks
 * and gigs. The tests then click through the sheet, read intents started by the activity from
 * Robolectric's shadow, and check the player state and the log of plays and requests.
 */
package com.vellavik.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.vellavik.app.AppHarness.Companion.track
import com.vellavik.app.data.SubscriptionStore
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.worker.FavouriteCheckWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class PlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHarness

    @Before fun setUp() { host = AppHarness() }

    @After fun tearDown() = host.close()

    /**
     * The track order is deliberate. Numbered, unnumbered, loose and subscription tracks are mixed
     * so that the Albums tab has to sort them. The list order is also the queue order the player
     * uses for Next and Previous.
     */
    private val folkTracks = listOf(
        track("t2", "Second", album = "Brum Nights", number = 2),
        track("t9", "Bonus", album = "Brum Nights"),
        track("t1", "First", album = "Brum Nights", number = 1),
        track("x1", "Loose", album = ""),
        track("s1", "Members Only", album = "Brum Nights", number = 3, access = "subscription"),
    )

    private fun start(): MainActivity {
        // The tip amounts are in minor units: 1500 and 1550 EUR become the buttons €15 and €15.50.
        host.artist("folk", "Moseley Folk", 52.45, -1.88, tracks = folkTracks,
            gigs = listOf(mapOf("id" to "g1", "title" to "Spring Session", "venue" to "Hare & Hounds",
                "city" to "Kings Heath", "date" to "2027-04-12", "ticketUrl" to "http://127.0.0.1/tickets/g1")),
            tip = mapOf("amounts" to listOf(1500, 1550), "currency" to "EUR"))
        // Added second, so its node is host.nodes[1].
        host.artist("jazz", "JQ Jazz", 52.49, -1.91, tracks = listOf(track("j1", "Hockley Blue")))
        host.grantLocation(52.48, -1.89)
        val activity = host.launch()
        host.waitFor { host.viewModel(activity).ui.value.discoverArtists.size == 2 }
        return activity
    }

    private fun open(activity: MainActivity, id: String) {
        val vm = host.viewModel(activity)
        vm.selectArtist(vm.ui.value.discoverArtists.first { it.id == id })
        // The wait also covers gigsLoading, so the Gigs tab has its final count before any clicks.
        host.waitFor { vm.ui.value.selectedArtistTracks.isNotEmpty() && !vm.ui.value.gigsLoading }
        compose.waitForIdle()
    }

    @Test
    fun artistSheetShowsTracksAlbumsGigsTipsFavouriteAndClose() {
        val activity = start()
        val vm = host.viewModel(activity)
        open(activity, "folk")
        compose.onNodeWithText("Second").assertIsDisplayed()

        compose.onNodeWithText("Albums").performClick()
        // Albums can repeat a title shown elsewhere, so the first match is measured.
        val albumTop = { t: String -> compose.onAllNodesWithText(t)[0].fetchSemanticsNode().boundsInRoot.top }
        // Inside an album, numbered tracks go up by number (1 before 2), and numbered tracks such
        // as 3 come before unnumbered ones.
        assertTrue(albumTop("First") < albumTop("Second"))
        assertTrue(albumTop("Members Only") < albumTop("Bonus"))

        compose.onNodeWithText("Gigs (1)").performClick()
        compose.onNodeWithText("Apr 12, 2027 · Hare & Hounds, Kings Heath").assertIsDisplayed()
        compose.onNodeWithText("Tickets").performClick()
        // Tickets opens the gig's ticketUrl through an ACTION_VIEW intent, which Robolectric
        // records as the next started activity.
        val tickets = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tickets.action)
        assertEquals("http://127.0.0.1/tickets/g1", tickets.dataString)

        // A whole amount is shown without decimals, so 1500 cents reads €15, not €15.00.
        compose.onNodeWithText("€15").assertIsDisplayed()
        compose.onNodeWithText("€15.50").performClick()
        val tip = shadowOf(activity).nextStartedActivity.data!!
        // The tip link is the node's base URL plus "tip", with the amount in minor units (1550) as
        // a query parameter.
        assertEquals("${host.nodes[0].baseUrl}tip", tip.buildUpon().clearQuery().build().toString())
        assertEquals("1550", tip.getQueryParameter("amount"))

        compose.onNodeWithContentDescription("Add favourite").performClick()
        host.waitFor { vm.ui.value.favouriteArtists.any { it.id == "folk" } }
        compose.onNodeWithContentDescription("Remove favourite").assertIsDisplayed()
        compose.onNodeWithContentDescription("Close").performClick()
        // Close clears the selection, so the gig from the sheet leaves the screen.
        assertNull(vm.ui.value.selectedArtist)
        compose.onNodeWithText("Spring Session").assertDoesNotExist()

        // A node that does not answer: the registry's catalog stands in. The late answers of an
        // artist opened just before do not replace the open artist's.
        host.nodes[0].delayMs = 1_000
        // The folk node answers only after one second, so its replies are still on the way when
        // jazz opens.
        vm.selectArtist(vm.ui.value.discoverArtists.first { it.id == "folk" })
        // The jazz node is down. Its tracks have to come from the registry, as the last check
        // shows.
        host.nodes[1].down = true
        open(activity, "jazz")
        // Real time passes well beyond the one-second delay, so the folk answers have certainly
        // come back by the checks.
        val late = System.currentTimeMillis() + 2_500
        host.waitFor { System.currentTimeMillis() > late }
        assertEquals(listOf("Hockley Blue"), vm.ui.value.selectedArtistTracks.map { it.title })
        assertTrue(vm.ui.value.selectedArtistGigs.isEmpty())
        // The registry path names the artist, which proves the fallback was used for jazz.
        assertTrue(host.registry.requests.contains("GET /api/artists/jazz/tracks"))
    }

    @Test
    fun chartsRankCachedTracksAndPlayTheListAsQueue() {
        val activity = start()
        val vm = host.viewModel(activity)
        // Opening both artists stores their tracks. The charts rank stored tracks: 1 from jazz and
        // 5 from folk, 6 in all.
        open(activity, "jazz")
        open(activity, "folk")
        vm.clearSelectedArtist()
        vm.refreshAll()
        host.waitFor { vm.ui.value.chartTracks.size == 6 }
        compose.onNodeWithText("Charts").performClick()
        compose.onNodeWithText("6").assertIsDisplayed()
        compose.onNodeWithText("Hockley Blue").performClick()
        host.waitFor { vm.playerState.value.isPlaying }
        // Playing from the charts puts the whole chart list in the queue, in chart order.
        assertEquals(vm.ui.value.chartTracks, vm.playerState.value.queue)
        assertEquals("Hockley Blue", vm.playerState.value.currentTrack!!.title)
    }

    @Test
    fun playerPlaysPausesSkipsOpensTheArtistAndGuardsSubscriptionTracks() {
        val activity = start()
        val vm = host.viewModel(activity)
        open(activity, "folk")
        compose.onNodeWithText("Second").performClick()
        host.waitFor { vm.playerState.value.isPlaying }
        // Two "Second" nodes show, the sheet row and the mini player, which proves the mini player
        // took the track.
        compose.onAllNodesWithText("Second").assertCountEquals(2)

        compose.onNodeWithContentDescription("Pause").performClick()
        assertFalse(vm.playerState.value.isPlaying)
        compose.onNodeWithContentDescription("Play").performClick()
        assertTrue(vm.playerState.value.isPlaying)
        // Next follows the list order in folkTracks, so Second leads to Bonus. Previous comes back
        // to Second.
        compose.onNodeWithContentDescription("Next").performClick()
        host.waitFor { vm.playerState.value.isPlaying && vm.playerState.value.currentTrack!!.title == "Bonus" }
        compose.onNodeWithContentDescription("Previous").performClick()
        host.waitFor { vm.playerState.value.isPlaying && vm.playerState.value.currentTrack!!.title == "Second" }

        // The mini player's track opens its artist on the Map.
        vm.clearSelectedArtist()
        compose.onNodeWithText("Discover").performClick()
        // With no artist selected, the first "Second" on the Discover screen is the mini player's
        // track.
        compose.onAllNodesWithText("Second")[0].performClick()
        host.waitFor { vm.ui.value.selectedArtist?.id == "folk" }
        // The radius label shows only on the Map, so seeing it proves the artist opened on the Map
        // tab.
        compose.onNodeWithText("Radius: 100km").assertIsDisplayed()

        // Without an active token a subscription track does not play; with one it does.
        val members = vm.ui.value.selectedArtistTracks.first { it.subscriptionRequired }
        vm.playTrack(members)
        host.advance(2_000)
        // With no token the track still becomes the current one but stays paused, even after 2 s.
        assertEquals("Members Only", vm.playerState.value.currentTrack!!.title)
        assertFalse(vm.playerState.value.isPlaying)
        // The expiry is in epoch seconds, one hour ahead, so the token counts as active.
        SubscriptionStore.get(host.app).saveToken("lt-test", System.currentTimeMillis() / 1000 + 3600)
        vm.playTrack(members)
        host.waitFor { vm.playerState.value.isPlaying }
    }

    @Test
    fun playIsReportedOnceAfterTenSeconds() {
        val activity = start()
        val vm = host.viewModel(activity)
        open(activity, "jazz")
        vm.playTrack(vm.ui.value.selectedArtistTracks.single())
        host.waitFor { vm.playerState.value.isPlaying }
        // After 5 s on the test clock nothing has been reported yet. The real sleep gives any
        // report in flight time to reach the log.
        host.advance(5_000)
        Thread.sleep(300)
        assertTrue(host.registry.plays.isEmpty())
        // A further 6 s brings the total to 11 s, past the 10 s mark, so exactly one play is sent.
        host.advance(6_000)
        host.waitFor { host.registry.plays.size == 1 }
        // Another 20 s passes and the log still holds a single entry, so a track is reported once
        // per play.
        host.advance(20_000)
        Thread.sleep(300)
        val play = host.registry.plays.single()
        assertEquals("jazz", play["artistId"])
        assertEquals("j1", play["trackId"])
        assertTrue((play["durationSeconds"] as Number).toInt() >= 10)
        // The report carries the app's listener token, so plays can be grouped by listener.
        assertEquals(com.vellavik.app.data.ListenerToken.get(host.app), play["listenerToken"])
    }

    @Test
    fun favouriteCheckNotifiesNewTracksAndNewGigsOnly() {
        val activity = start()
        val vm = host.viewModel(activity)
        open(activity, "jazz")
        // The artist must be a favourite, or the worker has nothing to check.
        vm.toggleFavourite(vm.ui.value.selectedArtist!!)
        host.waitFor { vm.ui.value.favouriteArtists.size == 1 }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val nm = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        val worker = TestListenableWorkerBuilder<FavouriteCheckWorker>(context).build()
        // The run at start-up found nothing new either.
        nm.allNotifications.clear()
        // Right after the start-up run, a run with no changes must post nothing.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(0, nm.allNotifications.size)

        // Two new tracks make one notification that gives a count, while each new gig gets its own
        // notification with its title, venue and city.
        host.nodes[1].tracks = host.nodes[1].tracks + track("j2", "New One") + track("j3", "New Two")
        host.nodes[1].gigs = listOf(mapOf("id" to "g9", "title" to "Late Show", "venue" to "Spotted Dog", "city" to "Digbeth", "date" to "2027-05-01"))
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The title and text come from the standard notification extras. They are compared as a
        // set because the order of posting is not fixed.
        val texts = nm.allNotifications.map { it.extras.getString("android.title") + ": " + it.extras.getString("android.text") }
        assertEquals(setOf("New music from JQ Jazz: 2 new tracks available",
            "New gig from JQ Jazz: Late Show · Spotted Dog, Digbeth"), texts.toSet())
        // The worker's run leaves the single favourite in place.
        assertEquals(1, runBlocking { VellaVikDatabase.get(context).artistDao().getFavouritesOnce() }.size)
    }
}
