/*
 * Draws the settings page as one scrolling column: a header, an optional update banner, a
 * subscription card, two discovery switches with a warning when both are off, and a card that
 * shows the device's listener token. Data and actions travel in one direction. The caller passes
 * in settings, subscription state, release info and a pending checkout URL, and each tap is
 * reported back through a callback, so nothing persistent changes here. The only local state is
 * short-lived UI flags: banner dismissal, dialog visibility, the typed email and the reconnect
 * mode. The subscription card picks one of four views from the SubscriptionState flags in a fixed
 * priority order.
 */
package com.vellavik.app.ui.screens

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellavik.app.R
import com.vellavik.app.data.AppSettings
import com.vellavik.app.data.ListenerToken
import com.vellavik.app.data.SubscriptionState
import com.vellavik.app.network.ReleaseInfo
import com.vellavik.app.ui.theme.VellaVikBlack
import com.vellavik.app.ui.theme.VellaVikGreen
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOnBackground
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikRed
import com.vellavik.app.ui.theme.VellaVikSubtle
import com.vellavik.app.ui.theme.VellaVikSurface
import com.vellavik.app.ui.theme.VellaVikSurfaceHigh
import java.util.concurrent.TimeUnit

/**
 * Entry composable for the page. It renders what it is given and forwards every action to the
 * caller. The caller must supply a fresh AppSettings after a toggle and a fresh SubscriptionState
 * after each subscription action, because none of that is stored here. pendingCheckoutUrl works as
 * a one-shot command: a non-null value opens the browser once, and onCheckoutUrlConsumed tells the
 * caller the value was used.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    subscription: SubscriptionState,
    pendingCheckoutUrl: String?,
    release: ReleaseInfo?,
    onDhtToggle: (Boolean) -> Unit,
    onServerToggle: (Boolean) -> Unit,
    onStartCheckout: (email: String) -> Unit,
    onCheckoutUrlConsumed: () -> Unit,
    onClearSubscription: () -> Unit,
    onUnsubscribe: () -> Unit,
    onRequestReattach: (email: String) -> Unit,
    onResetReattach: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Called on each recomposition of SettingsScreen, and the result is only displayed in the
    // listener token card at the bottom.
    val listenerToken = ListenerToken.get(context)

    // Open checkout when the URL arrives.
    LaunchedEffect(pendingCheckoutUrl) {
        // The effect restarts whenever its key changes, including a change back to null, so this
        // check skips the run that follows consumption. If the caller left the same URL in place,
        // the effect would not run again, because its key would be unchanged.
        if (pendingCheckoutUrl != null) {
            CustomTabsIntent.Builder().setShowTitle(true).build()
                .launchUrl(context, Uri.parse(pendingCheckoutUrl))
            // Called only after launchUrl returns, so an exception thrown while launching skips it
            // and the URL stays pending with the caller.
            onCheckoutUrlConsumed()
        }
    }

    // The whole page scrolls as one unit, so an expanded subscription card or the warning box can
    // push the token card below the fold without clipping anything.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(VellaVikBlack)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(VellaVikSurface)
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription marks the logo as decorative, and the "Settings" text
                // beside it carries the meaning for accessibility services.
                Image(
                    painter = painterResource(R.drawable.ic_logo),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.width(8.dp))
                Text("Settings", color = VellaVikOnBackground, style = MaterialTheme.typography.displayLarge)
            }
            Text("Discovery & network", color = VellaVikMuted, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(16.dp))

        // Update banner
        if (release != null) {
            // The trailing spacer sits inside the same null check, so no extra gap appears when
            // there is no release to announce.
            UpdateBanner(
                release = release,
            )
            Spacer(Modifier.height(16.dp))
        }

        // ── Subscription section ──────────────────────────────────────────────
        SubscriptionSection(
            state = subscription,
            onStartCheckout = onStartCheckout,
            onClearSubscription = onClearSubscription,
            onUnsubscribe = onUnsubscribe,
            onRequestReattach = onRequestReattach,
            onResetReattach = onResetReattach,
        )

        Spacer(Modifier.height(16.dp))
        // Discovery toggles card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(VellaVikSurface),
        ) {
            // Both switches are controlled. checked comes from settings and onToggle only reports
            // the requested value, so a switch does not move until the caller passes back updated
            // settings.
            ToggleRow(
                icon = Icons.Filled.Storage,
                title = "Server network",
                subtitle = "Fetch artists from musicserver.example",
                checked = settings.serverEnabled,
                onToggle = onServerToggle,
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = VellaVikSubtle.copy(alpha = 0.5f),
            )
            ToggleRow(
                icon = Icons.Filled.Hub,
                title = "DHT network",
                subtitle = "Discover artists peer-to-peer via Kademlia DHT",
                checked = settings.dhtEnabled,
                onToggle = onDhtToggle,
            )
        }

        // The warning appears only when both flags are false. Turning either source back on
        // removes it on the next recomposition, because settings is read directly here.
        if (!settings.serverEnabled && !settings.dhtEnabled) {
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(VellaVikRed.copy(alpha = 0.12f))
                    .padding(16.dp),
            ) {
                Text(
                    text = "Both discovery sources are off — no new artists will be found. Cached artists are still available.",
                    color = VellaVikRed,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        // Privacy info
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(VellaVikSurface)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text("Listener token", color = VellaVikOnBackground, style = MaterialTheme.typography.titleSmall)
            Text(
                text = "Anonymous device ID used for play-event deduplication. Not linked to your identity.",
                color = VellaVikMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
            // Shows the raw token string in a small chip with a tinted background so it stands
            // apart from the explanatory text above.
            Text(
                text = listenerToken,
                color = VellaVikMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(VellaVikSurfaceHigh)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }

        Spacer(Modifier.height(16.dp))
    }
}

// ── UpdateBanner ─────────────────────────────────────────────────────────────

@Composable
private fun UpdateBanner(release: ReleaseInfo, modifier: Modifier = Modifier) {
    // Captured so the download button's click lambda can launch the Custom Tab outside
    // composition.
    val context = LocalContext.current
    // Keyed on versionCode, so a dismissal applies only to the release it was made for. A
    // ReleaseInfo with a different versionCode gets a fresh false flag and the banner shows again.
    // The flag lives only while the banner is composed, so it is lost when release becomes null or
    // the screen leaves composition.
    var dismissed by remember(release.versionCode) { mutableStateOf(false) }
    // Returning early emits nothing, so the page shows no empty row. The caller's spacer after the
    // banner is still laid out.
    if (dismissed) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(VellaVikOrange.copy(alpha = 0.15f))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text whatever width remains after the two fixed-size buttons, so
        // long notes are cut to two lines with an ellipsis instead of pushing the buttons off the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Update available: v${release.versionName}",
                color = VellaVikOnBackground,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Null notes and blank notes are handled alike: only the version line is shown.
            release.notes?.let { notes ->
                if (notes.isNotBlank()) {
                    Text(
                        text = notes,
                        color = VellaVikMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Opens release.url in a Custom Tab but does not set dismissed, so the banner stays
        // visible after the user taps download.
        TextButton(
            onClick = {
                CustomTabsIntent.Builder().build()
                    .launchUrl(context, Uri.parse(release.url))
            },
        ) {
            Icon(
                imageVector = Icons.Filled.OpenInBrowser,
                contentDescription = "Download",
                tint = VellaVikOrange,
                modifier = Modifier.size(20.dp),
            )
        }
        IconButton(onClick = { dismissed = true }) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Dismiss",
                tint = VellaVikMuted,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

// ── SubscriptionSection ───────────────────────────────────────────────────────

@Composable
private fun SubscriptionSection(
    state: SubscriptionState,
    onStartCheckout: (String) -> Unit,
    onClearSubscription: () -> Unit,
    onUnsubscribe: () -> Unit,
    onRequestReattach: (String) -> Unit,
    onResetReattach: () -> Unit,
) {
    // Card that shows the subscription status. Its body is chosen by a when over the state flags,
    // and any state.error is shown below whichever body is picked. It passes its callbacks through
    // unchanged, except that it gives onResetReattach to the email-sent card and gives the
    // email-based actions to CheckoutForm.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(VellaVikSurface)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Header row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                tint = VellaVikOrange,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("Subscription", color = VellaVikOnBackground, style = MaterialTheme.typography.titleSmall)
        }

        Spacer(Modifier.height(10.dp))

        // The branches are checked in order and the first true one wins. If isActivating and
        // hasActiveToken are both true, only the spinner shows. isReattachEmailSent is consulted
        // only when there is neither activation in progress nor an active token.
        when {
            state.isActivating -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = VellaVikOrange,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Activating subscription…", color = VellaVikMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // showRemoveDialog is remembered inside this branch, so it resets to false whenever
            // the active-token view leaves composition and comes back, for example after
            // activation runs again.
            state.hasActiveToken -> {
                // Active state
                var showRemoveDialog by remember { mutableStateOf(false) }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = VellaVikGreen,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            "Subscription active",
                            color = VellaVikOnBackground,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // expiresInSeconds goes through formatDuration; for example, 5400 seconds
                        // reads "Token refreshes in 1h 30m".
                        Text(
                            "Token refreshes in ${formatDuration(state.expiresInSeconds)}",
                            color = VellaVikMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))
                TextButton(
                    onClick = { showRemoveDialog = true },
                    colors = ButtonDefaults.textButtonColors(contentColor = VellaVikMuted),
                ) {
                    Text("Remove access", style = MaterialTheme.typography.labelMedium)
                }

                if (showRemoveDialog) {
                    // Each dialog button sets showRemoveDialog to false before calling its
                    // callback, so the dialog closes even if the callback changes state and moves
                    // this section to another branch. Tapping outside or pressing back only closes
                    // the dialog and calls nothing.
                    AlertDialog(
                        onDismissRequest = { showRemoveDialog = false },
                        title = removeSubscriptionTitle,
                        text = removeSubscriptionText,
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    showRemoveDialog = false
                                    onClearSubscription()
                                },
                                colors = ButtonDefaults.textButtonColors(contentColor = VellaVikMuted),
                            ) { Text("Keep my subscription") }
                        },
                        dismissButton = {
                            TextButton(
                                onClick = {
                                    showRemoveDialog = false
                                    onUnsubscribe()
                                },
                                colors = ButtonDefaults.textButtonColors(contentColor = VellaVikRed),
                            ) { Text("Cancel subscription") }
                        },
                        containerColor = VellaVikSurface,
                    )
                }
            }

            // Reached only when the user is not activating and has no active token.
            // ReattachEmailSentCard replaces the form until onResetReattach changes the state.
            state.isReattachEmailSent -> {
                ReattachEmailSentCard(
                    isPolling = state.isPollingReattach,
                    onRequestAgain = onResetReattach,
                )
            }

            else -> {
                // Subscribed without a token, or not subscribed: checkout / reattach form
                if (state.isSubscribed) {
                    // Subscribed but no active token
                    Text(
                        text = "No active subscription found.",
                        color = VellaVikMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // This branch covers users who are subscribed but have no active token. The
                    // clear button calls onClearSubscription directly, with no confirmation
                    // dialog, unlike the active branch.
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = onClearSubscription,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = VellaVikMuted),
                        border = BorderStroke(1.dp, VellaVikSubtle),
                    ) {
                        Text("Clear subscription data")
                    }
                } else {
                    // CheckoutForm keeps the typed email and the reconnect mode itself, so both
                    // reset when this else branch leaves composition, for example while activation
                    // is shown.
                    CheckoutForm(
                        isCheckoutLoading = state.isCheckoutLoading,
                        isReattachLoading = state.isReattachLoading,
                        onStartCheckout = onStartCheckout,
                        onRequestReattach = onRequestReattach,
                    )
                }
            }
        }

        // Error message
        if (state.error != null) {
            // Placed after the when, so the same error text shows under any of the four views.
            Spacer(Modifier.height(8.dp))
            Text(
                text = state.error,
                color = VellaVikRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ── Checkout form ─────────────────────────────────────────────────────────────

@Composable
private fun CheckoutForm(
    isCheckoutLoading: Boolean,
    isReattachLoading: Boolean,
    onStartCheckout: (String) -> Unit,
    onRequestReattach: (String) -> Unit,
) {
    // Each remember call gives its own state slot, so the same email value serves both the
    // subscribe mode and the reconnect mode, and switching modes keeps what was typed. Both values
    // live only as long as CheckoutForm is composed.
    var email by remember { mutableStateOf("") }
    var showReattach by remember { mutableStateOf(false) }

    Text(
        text = "Stream exclusive tracks from your favourite artists.",
        color = VellaVikMuted,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 10.dp),
    )

    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Email") },
        placeholder = { Text("you@example.com") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = VellaVikOnBackground,
            unfocusedTextColor = VellaVikOnBackground,
            focusedContainerColor = VellaVikSurfaceHigh,
            unfocusedContainerColor = VellaVikSurfaceHigh,
            cursorColor = VellaVikOrange,
            focusedBorderColor = VellaVikOrange,
            unfocusedBorderColor = VellaVikSubtle,
        ),
    )

    Spacer(Modifier.height(10.dp))

    // showReattach chooses which action button and helper text are shown. The text field above
    // stays the same in both modes.
    if (!showReattach) {
        Button(
            onClick = { if (!isCheckoutLoading && email.isNotBlank()) onStartCheckout(email.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = email.isNotBlank() && !isCheckoutLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = VellaVikOrange,
                contentColor = VellaVikBlack,
            ),
        ) {
            // While loading, the spinner replaces the label and the button is disabled, so the
            // user cannot start a second checkout.
            if (isCheckoutLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = VellaVikBlack,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Subscribe", style = MaterialTheme.typography.labelLarge)
            }
        }

        Spacer(Modifier.height(6.dp))
        // Switching to reconnect mode only flips the local flag and does not clear the email or
        // call any callback.
        TextButton(
            onClick = { showReattach = true },
            colors = ButtonDefaults.textButtonColors(contentColor = VellaVikSubtle),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("Already subscribed? Reconnect this device", style = MaterialTheme.typography.labelSmall)
        }
    } else {
        // Mirrors the subscribe button, but it is gated by isReattachLoading and styled with
        // surface colours, so it reads as the secondary action.
        Button(
            onClick = { if (!isReattachLoading && email.isNotBlank()) onRequestReattach(email.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = email.isNotBlank() && !isReattachLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = VellaVikSurfaceHigh,
                contentColor = VellaVikOnBackground,
            ),
        ) {
            if (isReattachLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = VellaVikOnBackground,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Send reconnect email", style = MaterialTheme.typography.labelLarge)
            }
        }

        Spacer(Modifier.height(4.dp))
        Text(
            text = "Enter your subscription email to receive a reconnect link.",
            color = VellaVikSubtle,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(4.dp))
        // Returns to subscribe mode and keeps the typed email.
        TextButton(
            onClick = { showReattach = false },
            colors = ButtonDefaults.textButtonColors(contentColor = VellaVikSubtle),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("Back", style = MaterialTheme.typography.labelSmall)
        }
    }
}

// ── ReattachEmailSentCard ─────────────────────────────────────────────────────

@Composable
private fun ReattachEmailSentCard(
    isPolling: Boolean,
    onRequestAgain: () -> Unit,
) {
    // Confirmation shown after a reconnect email was requested. The message deliberately does not
    // say whether the address has a subscription. An optional waiting indicator and a link to
    // start over follow it. It holds no state, and onRequestAgain is wired by SubscriptionSection
    // to onResetReattach.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(VellaVikOrange.copy(alpha = 0.1f))
            .padding(12.dp),
    ) {
        Text(
            text = "If this email has an active subscription, you'll receive a confirmation link. " +
                "Tap the link in the email to reconnect to this device.",
            color = VellaVikOrange,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The waiting row depends only on isPolling, so the card can show the sent message without a
    // spinner when no polling is running.
    if (isPolling) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = VellaVikMuted,
                strokeWidth = 1.5.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Waiting for confirmation…",
                color = VellaVikMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    Spacer(Modifier.height(8.dp))
    // Only reports the request. The form comes back only when the caller clears
    // isReattachEmailSent.
    TextButton(
        onClick = onRequestAgain,
        colors = ButtonDefaults.textButtonColors(contentColor = VellaVikSubtle),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text("Request another email", style = MaterialTheme.typography.labelSmall)
    }
}

// ── ToggleRow ─────────────────────────────────────────────────────────────────

@Composable
private fun ToggleRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // One row with an icon, a title and subtitle, and a switch. The switch state is entirely owned
    // by the caller through checked and onToggle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint follows checked, so the icon turns orange when the switch is on and muted
        // when it is off.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (checked) VellaVikOrange else VellaVikMuted,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text column take the free width, which keeps the switch pinned to
        // the right edge whatever the text length.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = VellaVikOnBackground, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = VellaVikMuted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = VellaVikOnBackground,
                checkedTrackColor = VellaVikOrange,
                uncheckedThumbColor = VellaVikMuted,
                uncheckedTrackColor = VellaVikSubtle,
                uncheckedBorderColor = VellaVikSubtle,
            ),
        )
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun formatDuration(seconds: Long): String {
    // Whole hours plus the leftover minutes; seconds below one minute are dropped. For example,
    // 3725 seconds gives h = 1 and m = 62 % 60 = 2, so "1h 2m". 59 seconds gives h = 0 and m = 0,
    // so "0m". A negative value such as -3725 gives h = -1, which fails h > 0, and m = -2, so
    // "-2m".
    val h = TimeUnit.SECONDS.toHours(seconds)
    val m = TimeUnit.SECONDS.toMinutes(seconds) % 60
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}

/**
 * The RowScope receiver means this can only be passed to slots whose content runs in RowScope,
 * such as the content of Button or TextButton.
 */
internal val downloadLabel: @Composable RowScope.() -> Unit = {
    Text("Download", color = VellaVikOrange)
}

/**
 * A plain composable with no receiver, matching the label slot type of OutlinedTextField.
 */
internal val emailLabel: @Composable () -> Unit = {
    Text("Email", color = VellaVikMuted)
}

/**
 * It uses the subtle colour, so the hint looks fainter than the muted label above it.
 */
internal val emailPlaceholder: @Composable () -> Unit = {
    Text("your@email.com", color = VellaVikSubtle)
}

internal val reconnectLabel: @Composable RowScope.() -> Unit = {
    Text("Already subscribed? Reconnect", style = MaterialTheme.typography.bodySmall)
}

/**
 * It uses bodySmall, the same size as the reconnect prompt in reconnectLabel.
 */
internal val backToSubscribeLabel: @Composable RowScope.() -> Unit = {
    Text("Back to subscribe", style = MaterialTheme.typography.bodySmall)
}

/**
 * Passes "Dismiss" as the content description, so screen readers announce the icon even when it is
 * used without visible text.
 */
internal val dismissIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Dismiss", tint = VellaVikMuted)
}

/**
 * Only this label sets labelSmall; unlinkLabel and unsubscribeLabel keep the default text style.
 */
internal val removeFromDeviceLabel: @Composable RowScope.() -> Unit = {
    Text("Remove from this device", style = MaterialTheme.typography.labelSmall)
}

/**
 * Sets no style or colour, so the enclosing button's content colour and text style decide how it
 * looks.
 */
internal val unlinkLabel: @Composable RowScope.() -> Unit = {
    Text("Unlink from device")
}

/**
 * Like unlinkLabel, it takes its style and colour from the caller's slot.
 */
internal val unsubscribeLabel: @Composable RowScope.() -> Unit = {
    Text("Unsubscribe")
}

/**
 * Used as the title slot of the remove-subscription AlertDialog in SubscriptionSection, so the
 * dialog uses the app colour instead of the dialog default.
 */
internal val removeSubscriptionTitle: @Composable () -> Unit = {
    Text("Remove subscription",
        color = VellaVikOnBackground,
        style = MaterialTheme.typography.titleMedium)
}

/**
 * Used as the text slot of the same dialog. The paragraph break comes from the embedded "\n\n".
 */
internal val removeSubscriptionText: @Composable () -> Unit = {
    Text("Unlink removes your subscription from this device only — you can reconnect later using your email.\n\nUnsubscribe cancels your VellaVik subscription entirely via Stripe.",
        color = VellaVikMuted,
        style = MaterialTheme.typography.bodyMedium)
}

/**
 * It sets labelMedium, the same style as the "Remove access" button text in SubscriptionSection.
 */
internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text("Clear", style = MaterialTheme.typography.labelMedium)
}

/**
 * It uses bodySmall, like reconnectLabel and backToSubscribeLabel, so these link-style labels
 * share one text size.
 */
internal val requestNewLinkLabel: @Composable RowScope.() -> Unit = {
    Text("Request a new link", style = MaterialTheme.typography.bodySmall)
}
