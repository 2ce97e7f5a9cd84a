/*
 * Robolectric tests of the subscription flows on the Settings tab: checkout, activation by the
 * success link, restore, cancel, re-attach, removal, background token refresh, the update banner
 * and the listener token. settings() launches MainActivity, optionally with a deep link, forgets
 * what the launch itself started and opens Settings. The tests steer the registry through
 * host.registry, move time with host.advance and wait on SubscriptionStore state, counting token
 * requests to pace the activation poll.
 */
package com.vellavik.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.vellavik.app.data.ListenerToken
import com.vellavik.app.data.SubscriptionStore
import com.vellavik.app.network.CheckoutRequest
import com.vellavik.app.network.RegistryApiService
import com.vellavik.stubs.RegistryStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class SubscriptionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHarness
    /**
     * A getter, not a stored value, because host is only assigned in setUp; each read resolves the
     * store for the current harness's app.
     */
    private val store get() = SubscriptionStore.get(host.app)

    @Before fun setUp() { host = AppHarness() }

    @After fun tearDown() = host.close()

    private fun settings(link: String? = null): MainActivity {
        val activity = host.launch(link)
        // Drops activities recorded during launch, so later nextStartedActivity reads return only
        // what the test's own clicks start.
        shadowOf(activity).clearNextStartedActivities()
        compose.onNodeWithText("Settings").performClick()
        return activity
    }

    private fun link(activity: MainActivity, path: String) = compose.runOnIdle {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("vellavik://subscribe$path")))
    }

    private fun tokenCalls() = host.registry.requests.count { it == "GET /api/subscription/token" }

    /** Runs the activation poll (five tries, 2 s apart) through to its end. */
    private fun pollActivation(until: () -> Boolean) {
        // Each round returns once the condition holds; otherwise it notes the token-request count,
        // moves 2 s on and waits for a new request or the condition, so each step matches one poll
        // try instead of a fixed sleep.
        repeat(5) {
            if (until()) return
            val calls = tokenCalls()
            host.advance(2_000)
            host.waitFor { tokenCalls() > calls || until() }
        }
        host.waitFor(condition = until)
    }

    /**
     * Runs a real checkout for its JWT, then marks the email paid; markPaid only flags
     * subscriptions that already exist, so it has to follow the checkout.
     */
    private fun paidJwt(email: String): String = runBlocking {
        RegistryApiService.getInstance().checkout(CheckoutRequest(email)).token
    }.also { host.registry.markPaid(email) }

    @Test
    fun checkoutKeepsJwtOpensThePageAndActivatesOnlyWhenPaid() {
        val activity = settings()
        compose.onNode(hasSetTextAction()).performTextInput("fan@example.com")
        compose.onNodeWithText("Subscribe").performClick()
        host.waitFor { store.jwt != null }
        compose.waitForIdle()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The opened page is the registry's sessionUrl, baseUrl + "checkout/" + the JWT the store
        // kept.
        assertEquals("${host.registry.baseUrl}checkout/${store.jwt}", page.dataString)

        link(activity, "/success")
        // The subscription is still unpaid, so every token request gets 402 and the poll ends in
        // an error with no token.
        pollActivation { store.state.value.error != null }
        compose.onNodeWithText("Subscription not yet active", substring = true).assertIsDisplayed()
        assertNull(store.currentToken)

        host.registry.markPaid("fan@example.com")
        link(activity, "/success")
        pollActivation { store.currentToken != null }
        compose.onNodeWithText("Subscription active").assertIsDisplayed()

        // With a JWT kept, checkout first tries to restore the token and makes no new checkout.
        store.clearToken()
        host.viewModel(activity).startCheckout("fan@example.com")
        host.waitFor { store.currentToken != null }
        // The single checkout counted is the Subscribe click at the start of this test.
        assertEquals(1, host.registry.requests.count { it == "POST /api/subscription/checkout" })

        link(activity, "/cancel")
        assertNull(store.jwt)
        compose.onNodeWithText("Subscribe").assertIsDisplayed()

        // The email already has a subscription: 409 turns checkout into a re-attach.
        compose.onNode(hasSetTextAction()).performTextInput("fan@example.com")
        compose.onNodeWithText("Subscribe").performClick()
        host.waitFor { store.state.value.isReattachEmailSent }
        compose.onNodeWithText("Waiting for confirmation…").assertIsDisplayed()
    }

    @Test
    fun successLinkOnAColdStartActivates() {
        // A paid JWT kept before launch, with the success link as the launch link, exercises the
        // cold-start path without onNewIntent.
        store.saveJwt(paidJwt("cold@example.com"))
        settings("vellavik://subscribe/success")
        pollActivation { store.currentToken != null }
        compose.onNodeWithText("Subscription active").assertIsDisplayed()
    }

    @Test
    fun reattachConfirmedKeepsJwtAndTokenExpiredShowsMessageAndResets() {
        // The paid subscription exists only at the registry; paidJwt does not save the JWT on the
        // device, so it can only return through re-attach.
        val jwt = paidJwt("old@example.com")
        val activity = settings()
        compose.onNodeWithText("Already subscribed? Reconnect this device").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("old@example.com")
        compose.onNodeWithText("Send reconnect email").performClick()
        host.waitFor { store.state.value.isPollingReattach }
        compose.onNodeWithText("Waiting for confirmation…").assertIsDisplayed()
        // The first 3 s step brings a poll that is still pending; confirming after it lets the
        // next step get the JWT back.
        host.advance(3_000)
        host.waitFor { host.registry.requests.contains("GET /api/subscription/reattach/poll") }
        host.registry.confirmReattach("old@example.com")
        host.advance(3_000)
        host.waitFor { store.currentToken != null }
        // The poll hands back the email's latest JWT, which is the one paidJwt made.
        assertEquals(jwt, store.jwt)
        compose.onNodeWithText("Subscription active").assertIsDisplayed()

        // clear() wipes the store so the flow can run again, this time ended by the expired
        // re-attach's 404.
        store.clear()
        compose.onNodeWithText("Already subscribed? Reconnect this device").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("old@example.com")
        compose.onNodeWithText("Send reconnect email").performClick()
        host.waitFor { store.state.value.isPollingReattach }
        host.registry.expireReattach("old@example.com")
        host.advance(3_000)
        host.waitFor { store.state.value.error != null }
        compose.onNodeWithText("This link has expired. Please request a new one.").assertIsDisplayed()
        compose.onNodeWithText("Request another email").performClick()
        compose.onNodeWithText("Subscribe").assertIsDisplayed()
        assertNull(store.state.value.error)
    }

    @Test
    fun removeAccessClearAndSilentRefresh() {
        val jwt = paidJwt("keep@example.com")
        store.saveJwt(jwt)
        // 7,300 s ahead is 2 h 1 min 40 s; the label shows whole minutes, hence "2h 1m".
        store.saveToken("lt-old", System.currentTimeMillis() / 1000 + 7300)
        settings()
        compose.onNodeWithText("Token refreshes in 2h 1m").assertIsDisplayed()
        compose.onNodeWithText("Remove access").performClick()
        compose.onNodeWithText("Remove subscription").assertIsDisplayed()
        // Keeping the subscription still removes the JWT from this device.
        compose.onNodeWithText("Keep my subscription").performClick()
        assertNull(store.jwt)

        store.saveJwt(jwt)
        store.saveToken("lt-old", System.currentTimeMillis() / 1000 + 3600)
        compose.onNodeWithText("Remove access").performClick()
        compose.onNodeWithText("Cancel subscription").performClick()
        assertNull(store.jwt)
        compose.onNodeWithText("Subscription removed", substring = true).assertIsDisplayed()

        store.saveJwt(jwt)
        // This removes the JWT with a single click and no dialog.
        compose.onNodeWithText("Clear subscription data").performClick()
        assertNull(store.jwt)

        // A token within five minutes of expiry is refreshed in the background.
        store.saveJwt(jwt)
        // 200 s left is inside the 300 s window; a refreshed token lasts 3,600 s, so after the 60
        // s step more than 3,000 s remain.
        store.saveToken("lt-old", System.currentTimeMillis() / 1000 + 200)
        host.advance(60_000)
        host.waitFor { store.currentToken != "lt-old" }
        assertTrue(store.state.value.expiresInSeconds > 3000)

        // Once the subscription has ended, the refresh answers 402 and everything is cleared.
        host.registry.endSubscription("keep@example.com")
        // The near-expiry token is put back because the previous step replaced it.
        store.saveToken("lt-old", System.currentTimeMillis() / 1000 + 200)
        host.advance(60_000)
        host.waitFor { store.jwt == null }
        compose.onNodeWithText("Your VellaVik subscription has ended", substring = true).assertIsDisplayed()
    }

    @Test
    fun updateBannerShowsNewerReleaseOpensDownloadAndDismisses() {
        // Version code 1 is not taken as newer, so no banner appears.
        host.registry.release = RegistryStandIn.Release(1, "1.0", "Same", "http://127.0.0.1/app-1.apk")
        settings()
        compose.onNodeWithText("Update available", substring = true).assertDoesNotExist()
        // Closing the scenario makes the next settings() a fresh launch that reads the release
        // again.
        host.scenario!!.close()

        host.registry.release = RegistryStandIn.Release(2, "1.1", "Gig pins", "http://127.0.0.1/app-2.apk")
        val activity = settings()
        host.waitFor { host.viewModel(activity).updateInfo.value != null }
        compose.onNodeWithText("Update available: v1.1").assertIsDisplayed()
        compose.onNodeWithText("Gig pins").assertIsDisplayed()
        compose.onNodeWithContentDescription("Download").performClick()
        assertEquals("http://127.0.0.1/app-2.apk", shadowOf(activity).nextStartedActivity.dataString)
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.onNodeWithText("Update available: v1.1").assertDoesNotExist()
    }

    @Test
    fun listenerTokenIsMadeOnceKeptAndShown() {
        settings()
        // Made on first launch and kept under listener_token; after recreate ListenerToken.get
        // returns the same value instead of a new one.
        val token = host.app.getSharedPreferences("vellavik", Context.MODE_PRIVATE).getString("listener_token", null)!!
        compose.onNode(hasText(token)).assertIsDisplayed()
        host.scenario!!.recreate()
        assertEquals(token, ListenerToken.get(host.app))
        compose.onNode(hasText(token)).assertIsDisplayed()
    }
}
