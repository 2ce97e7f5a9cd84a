/*
 * Builds artists from stubs/data/demo.json, starts the app against them and prints what each tab
 * shows. Entries under artists get both a registry record and a node; entries under dhtArtists get
 * only a node and are announced through a DhtStandIn whose port becomes the DHT bootstrap
 * property. After launch it waits for the DHT scan and the discover list, then visits each tab,
 * walks its semantics tree for texts and saves a screenshot.
 */
package com.vellavik.app

import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.vellavik.stubs.DhtStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test; run with -Dtest=AppStart): MainActivity under Robolectric with the
 * stand-ins on stubs/data/demo.json. The host grants location and sets the device fix, lets the
 * refresh run, then visits each tab, printing its texts and writing target/start-<tab>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class AppStart {
    /**
     * An empty rule, because AppHarness launches the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val host = AppHarness()
        // The path is relative, so the run has to start from the directory that holds stubs/.
        val demo = Gson().fromJson(File("stubs/data/demo.json").readText(), JsonObject::class.java)
        // Maps one JSON artist onto host.artist: online defaults to true, gigs and tip may be
        // absent, and a tip that is not a JSON object counts as none.
        fun node(a: JsonObject, inRegistry: Boolean) = host.artist(
            a["id"].asString, a["name"].asString, a["lat"].asDouble, a["lng"].asDouble,
            city = a["city"].asString, genres = a["genres"].asJsonArray.map { it.asString },
            online = a["online"]?.asBoolean ?: true,
            tracks = a["tracks"].asJsonArray.map { t -> t.asJsonObject.entrySet().associate { (k, v) -> k to plain(v) } },
            gigs = a["gigs"]?.asJsonArray?.map { g -> g.asJsonObject.entrySet().associate { (k, v) -> k to plain(v) } }.orEmpty(),
            tip = a["tip"]?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.associate { (k, v) -> k to plain(v) },
            inRegistry = inRegistry,
        )
        demo["artists"].asJsonArray.forEach { node(it.asJsonObject, true) }
        // DHT artists get only a node; their latitude, longitude and node port are what the
        // DhtStandIn announces.
        val dhtNodes = demo["dhtArtists"].asJsonArray.map { a ->
            val o = a.asJsonObject
            Triple(o["lat"].asDouble, o["lng"].asDouble, node(o, false).port)
        }
        val dht = DhtStandIn(dhtNodes)
        // Set before launch, so the app starts its DHT lookup from the DhtStandIn.
        System.setProperty("vellavik.dht.bootstrap", "127.0.0.1:${dht.port}")
        try {
            val fix = demo["fix"].asJsonObject
            host.grantLocation(fix["lat"].asDouble, fix["lng"].asDouble)
            val activity = host.launch()
            val vm = host.viewModel(activity)
            // Waits up to 60 s of real time for the scan to finish and for exactly four discover
            // artists, the count this demo data yields.
            host.waitFor(60_000) { vm.ui.value.dhtStatus == "done" && vm.ui.value.discoverArtists.size == 4 }
            compose.waitForIdle()
            for (tab in listOf("Map", "Charts", "Discover", "Settings")) {
                compose.onNodeWithText(tab).performClick()
                compose.waitForIdle()
                val texts = mutableListOf<String>()
                collect(compose.onRoot().fetchSemanticsNode(), texts)
                println("== $tab ==")
                texts.forEach { println("  $it") }
                // The screenshot draws the content view that holds the Compose hierarchy.
                AppHarness.screenshot(compose, activity.findViewById<View>(android.R.id.content)!!, "start-${tab.lowercase()}.png")
                println("  [screenshot: target/start-${tab.lowercase()}.png]")
            }
        } finally {
            // The servers are stopped even when the wait or a click throws.
            dht.stop()
            host.close()
        }
    }

    private fun plain(v: com.google.gson.JsonElement): Any? = when {
        v.isJsonNull -> null
        // Whole numbers become Long and the rest Double, so 3 becomes 3L while 2.5 stays 2.5.
        v.isJsonPrimitive && v.asJsonPrimitive.isNumber -> v.asDouble.let { if (it % 1.0 == 0.0) it.toLong() else it }
        v.isJsonPrimitive && v.asJsonPrimitive.isBoolean -> v.asBoolean
        // Arrays are converted element by element; the remaining primitives are read as strings.
        v.isJsonArray -> v.asJsonArray.map { plain(it) }
        else -> v.asString
    }

    /**
     * Depth-first, parent before children; content descriptions are wrapped in parentheses to tell
     * them apart from visible text.
     */
    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
        node.children.forEach { collect(it, out) }
    }
}
