/*
 * Robolectric tests of what a first launch of MainActivity does on a 400×760 dp screen. Each test
 * gets a new AppHarness in setUp and closes it in tearDown. The empty compose rule starts no
 * activity and only sees Compose content once host.launch() has started one, so every node lookup
 * comes after launch. Results are read from the Compose tree, system services, the "vellavik"
 * preferences, the view model's ui state and the registry's recorded requests and streams.
 */
package com.vellavik.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
class StartupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHarness

    @Before fun setUp() { host = AppHarness() }

    @After fun tearDown() = host.close()

    @Test
    fun startShowsMapTabSchedulesWorkAndAsksForLocation() {
        val activity = host.launch()
        compose.onNodeWithText("Map").assertIsSelected()
        for (tab in listOf("Charts", "Discover", "Settings")) compose.onNodeWithText(tab).assertIsDisplayed()
        compose.onNodeWithText("Radius: 100km").assertIsDisplayed()

        val nm = host.app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm!!.getNotificationChannel("vellavik_favourites"))

        val wm = WorkManager.getInstance(host.app)
        // single() fails when a unique name holds anything but exactly one work, so a double
        // enqueue would show up here.
        val sync = wm.getWorkInfosForUniqueWork("artist_sync").get().single()
        val fav = wm.getWorkInfosForUniqueWork("favourite_check").get().single()
        // 15 × 60,000 = 900,000 ms, WorkManager's smallest periodic interval; 2 × 3,600,000 =
        // 7,200,000 ms, two hours.
        assertEquals(15 * 60_000L, sync.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(2 * 3_600_000L, fav.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(WorkInfo.State.ENQUEUED, sync.state)

        // Activity.requestPermissions starts the system dialog for result with this action, and
        // Robolectric records that start instead of showing a dialog.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.action)

        // A second start keeps the schedules as they are.
        host.scenario!!.recreate()
        // The id is compared because a replacing enqueue policy would have made a new request with
        // a new id.
        assertEquals(sync.id, wm.getWorkInfosForUniqueWork("artist_sync").get().single().id)
    }

    @Test
    fun deviceFixIsStoredCentresTheMapAndRefreshes() {
        // At 52.49, −1.90 the artist is about 1.3 km from the fix (0.01° of latitude ≈ 1.1 km,
        // 0.01° of longitude ≈ 0.7 km here), well inside the 100 km radius.
        host.artist("a1", "Near Band", 52.49, -1.90)
        host.grantLocation(52.48, -1.89)
        val activity = host.launch()
        val vm = host.viewModel(activity)
        // Waits for both the nearby list and exactly one open event stream, so the checks below
        // run after the refresh.
        host.waitFor { vm.ui.value.discoverArtists.isNotEmpty() && host.registry.openStreams() == 1 }

        val prefs = host.app.getSharedPreferences("vellavik", Context.MODE_PRIVATE)
        assertEquals(52.48f, prefs.getFloat("last_lat", 0f), 1e-4f)
        assertEquals(-1.89f, prefs.getFloat("last_lng", 0f), 1e-4f)
        assertEquals(1, vm.ui.value.centreRequest)
        assertTrue(host.registry.requests.any { it.startsWith("GET /api/artists/near") })
        host.advance(5_000)
        compose.waitForIdle()
        // The map view is found by walking the tree from the content root; 0.05° is a loose bound
        // on where it settled.
        val map = AppHarness.findMapView(activity.findViewById<android.view.View>(android.R.id.content)!!)!!
        assertEquals(52.48, map.mapCenter.latitude, 0.05)
        assertEquals(-1.89, map.mapCenter.longitude, 0.05)
    }

    @Test
    fun deniedPermissionLeavesLocationUnset() {
        shadowOf(host.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = host.launch()
        host.advance(1_000)
        val prefs = host.app.getSharedPreferences("vellavik", Context.MODE_PRIVATE)
        // contains() is used because getFloat would return its 0 default and hide whether anything
        // was stored.
        assertFalse(prefs.contains("last_lat"))
        assertEquals(null, host.viewModel(activity).ui.value.userLat)
    }

    @Test
    fun toastEventShowsAsSnackbar() {
        val activity = host.launch()
        compose.waitForIdle()
        host.viewModel(activity).unsubscribe()
        // The snackbar comes from an event sent asynchronously, so the check polls for up to 5 s
        // instead of asserting once.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithTextContaining("Subscription removed").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Matches by substring and yields an empty list when nothing matches, so it can be polled
     * without an assertion failing.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextContaining(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true))
}
