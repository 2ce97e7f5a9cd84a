/*
 * Gives each Robolectric test a freshly reset app plus the RegistryStandIn and NodeStandIn servers
 * it talks to. The constructor has to run before the activity starts: it points the registry URL
 * property at the RegistryStandIn, clears cached singletons, and sets up a test WorkManager and a
 * clean media player shadow. Tests then add artists, grant a location fix, launch MainActivity,
 * and call waitFor to drive the main looper and background threads until a condition holds. close
 * shuts the activity down first and then stops every server.
 */
package com.vellavik.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.vellavik.app.data.SettingsStore
import com.vellavik.app.data.SubscriptionStore
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.viewmodel.MainViewModel
import com.vellavik.stubs.NodeStandIn
import com.vellavik.stubs.RegistryStandIn
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** The host's part for the tests: stand-ins, a fresh app state, the device's location and media. */
class AppHarness {
    val app: Application = ApplicationProvider.getApplicationContext()
    val registry = RegistryStandIn()
    /**
     * Every node created by artist is kept here so close can stop it.
     */
    val nodes = mutableListOf<NodeStandIn>()
    var scenario: ActivityScenario<MainActivity>? = null

    init {
        // RegistryApiService.getInstance reads this property on each call and builds a new service
        // when it changes, so the app reaches this test's registry.
        System.setProperty("vellavik.registry.url", registry.baseUrl)
        // The process-wide singletons would carry the previous test's context and data.
        for (holder in listOf(VellaVikDatabase::class.java, SettingsStore::class.java, SubscriptionStore::class.java)) {
            // Each listed class has to keep its singleton in a static field named instance;
            // setting it to null forces a rebuild with this test's Application.
            holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Lifecycle's factory keeps the first Application of the JVM; each test has its own.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Binds a test WorkManager to this Application so work the app schedules runs inside the
        // test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Clears the media infos and settings that earlier tests registered on the shadow.
        ShadowMediaPlayer.resetStaticState()
    }

    /** A node stand-in serving one artist at lat/lng, registered with the registry stand-in. */
    fun artist(
        id: String, name: String, lat: Double, lng: Double,
        city: String = "Birmingham", genres: List<String> = listOf("folk"), online: Boolean = true,
        tracks: List<Map<String, Any?>> = listOf(track("$id-t1", "$name Song", album = "First")),
        gigs: List<Map<String, Any?>> = emptyList(), tip: Map<String, Any?>? = null, inRegistry: Boolean = true,
    ): NodeStandIn {
        // The node is given only the first genre, while the registry record below keeps the full
        // list.
        val node = NodeStandIn(registry, mapOf("id" to id, "name" to name, "bio" to "", "genre" to genres.firstOrNull(),
            "lat" to lat, "lng" to lng, "publicKey" to "pk-$id"), tracks, gigs, tip)
        nodes += node
        // With inRegistry false the artist is reachable only through its node, which is how the
        // DHT tests set up their artists.
        if (inRegistry) registry.putArtist(RegistryStandIn.ArtistRecord(id, name, "", genres,
            com.vellavik.stubs.Geo.encode(lat, lng, 9), city, node.baseUrl.trimEnd('/'), "pk-$id", 1, "sig", online))
        // The registry also gets the track list, so its catalog endpoint answers for this artist.
        if (inRegistry) registry.putCatalog(id, tracks)
        for (t in tracks) {
            // ShadowMediaPlayer prepares only data sources it has a MediaInfo for; each stream URL
            // gets 180 000 ms of audio, matching the 180-second duration in track, and a 10 ms
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${node.baseUrl}stream/${t["id"]}"),
                ShadowMediaPlayer.MediaInfo(180_000, 10))
        }
        return node
    }

    fun grantLocation(lat: Double, lng: Double) {
        // Both location permissions are granted, so a check for either one passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        }
        // The fix is set as the network provider's last known location, stamped with the current
        // time.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
    }

    fun launch(link: String? = null): MainActivity {
        scenario = if (link == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(android.content.Intent(app, MainActivity::class.java).setData(android.net.Uri.parse(link)))
        var activity: MainActivity? = null
        // onActivity runs the block before returning, so activity is set by the time it is read.
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    /**
     * Scoped to the activity, so repeated calls return the same MainViewModel instance.
     */
    fun viewModel(activity: MainActivity): MainViewModel =
        androidx.lifecycle.ViewModelProvider(activity)[MainViewModel::class.java]

    /** Lets the main looper (its clock moving 10 ms a turn) and background work run until [condition] holds. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is in real time: with the default 10 000 ms and at least 20 ms of sleep per
        // turn there are at most about 500 turns, so device time moves by at most about 5 s.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            advance(10)
            // The condition is checked after every advance, so one that already holds returns
            // after a single 10 ms step.
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            // The real sleep gives server and coroutine threads time to deliver results before the
            // next looper turn.
            Thread.sleep(20)
        }
    }

    /** Moves the device clock on, running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun close() {
        // The activity is closed before the servers it talks to are stopped.
        scenario?.close()
        nodes.forEach { it.stop() }
        registry.stop()
    }

    companion object {
        /**
         * Builds a track map with the field names TrackInfo uses; duration is 180.0 seconds, and
         * access "subscription" marks an exclusive track.
         */
        fun track(id: String, title: String, album: String? = null, number: Int? = null, access: String? = null) =
            mapOf("id" to id, "title" to title, "album" to album, "duration" to 180.0,
                "trackNumber" to number, "access" to access)

        /**
         * Depth-first search that returns the first MapView in the view tree, or null when there
         * is none.
         */
        fun findMapView(view: View): MapView? = when (view) {
            is MapView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
            else -> null
        }

        /** View.draw into a PNG under target/ (captureToImage() does not finish under Robolectric). */
        fun screenshot(compose: ComposeTestRule, view: View, name: String) = compose.runOnIdle {
            // Runs on the UI thread once Compose is idle, drawing the view at its laid-out size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory; PNG output ignores the quality
            // argument of 100.
            File("target").mkdirs()
            File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
