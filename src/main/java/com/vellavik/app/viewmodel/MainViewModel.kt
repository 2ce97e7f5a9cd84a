/*
 * Turns artist discovery, gigs, playback and subscription handling into state flows for the UI,
 * centred on one UiState flow. The init block sets the DHT bootstrap callback and starts
 * long-running collectors. Artist lists from the repository get distances from the map centre, or
 * from the user's position if no centre is set. setLocation supplies the user position that
 * refreshAll and the live event stream need, so registry, DHT and stream updates start only after
 * a first fix. Checkout, activation, re-attach and the minute-by-minute token refresh all report
 * their progress through subscriptionStore, and one-off messages reach the UI through toastEvent.
 */
package com.vellavik.app.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellavik.app.data.AppSettings
import com.vellavik.app.data.ListenerToken
import com.vellavik.app.data.MapTheme
import com.vellavik.app.data.SettingsStore
import com.vellavik.app.data.SubscriptionState
import com.vellavik.app.data.SubscriptionStore
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.PlayerState
import com.vellavik.app.data.model.Track
import com.vellavik.app.data.repository.ArtistRepository
import com.vellavik.app.dht.DhtDiscovery
import com.vellavik.app.dht.haversineKm
import com.vellavik.app.network.CheckoutRequest
import com.vellavik.app.network.ReattachRequest
import com.vellavik.app.network.RegistryApiService
import com.vellavik.app.network.ReleaseInfo
import com.vellavik.app.network.SseClient
import com.vellavik.app.player.PlayerManager
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import retrofit2.HttpException

internal const val TAG = "MainViewModel"
/**
 * Five minutes in seconds (300). The refresh loop acts only when the remaining token lifetime lies
 * in 0..300, so an expiry already in the past is not refreshed by that loop.
 */
internal const val TOKEN_REFRESH_THRESHOLD_S = 5 * 60L

/**
 * Every coroutine below runs in viewModelScope and ends with it. onCleared also stops the DHT and
 * releases the player.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The same private preferences file is given to the DHT and used here to store the last known
     * position.
     */
    private val prefs = app.getSharedPreferences("vellavik", Context.MODE_PRIVATE)
    private val db = VellaVikDatabase.get(app)
    private val dht = DhtDiscovery(viewModelScope, prefs)
    private val repository = ArtistRepository(db, dht)

    val settingsStore = SettingsStore.get(app)
    val subscriptionStore = SubscriptionStore.get(app)
    /**
     * The lambda reads currentToken at each call, so the player sees a token saved after
     * construction.
     */
    val player = PlayerManager(app, viewModelScope) { subscriptionStore.currentToken }

    internal val registryApi = RegistryApiService.getInstance()
    private val sseClient   = SseClient()
    /**
     * Holds the single live event stream. startSse cancels the old job before it starts a new one.
     */
    private var sseJob: Job? = null
    internal val listenerToken = ListenerToken.get(app)

    /**
     * All writes go through update{}, which retries on conflict, so coroutines that update
     * different fields at the same time do not lose each other's changes.
     */
    internal val _ui = MutableStateFlow(UiState())
    /** The repository's last list, before the radius filter: the centre and radius filter this. */
    private var allArtists: List<Artist> = emptyList()
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    val playerState: StateFlow<PlayerState> = player.state
    val settings: StateFlow<AppSettings> = settingsStore.settings
    val subscription: StateFlow<SubscriptionState> = subscriptionStore.state

    // Set when a checkout URL is ready; cleared by consumeCheckoutUrl()
    private val _checkoutUrl = MutableStateFlow<String?>(null)
    /**
     * The value stays set until consumeCheckoutUrl clears it, so a collector that starts late
     * still sees the pending URL.
     */
    val checkoutUrl: StateFlow<String?> = _checkoutUrl.asStateFlow()

    // ── Update check ──────────────────────────────────────────────────────────

    private val _updateInfo = MutableStateFlow<ReleaseInfo?>(null)
    /**
     * Stays null unless the registry reports a release newer than this build.
     */
    val updateInfo: StateFlow<ReleaseInfo?> = _updateInfo.asStateFlow()

    // Emits a message the UI should show as a Toast
    private val _toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * tryEmit never suspends. A message is dropped when the one-slot buffer is full or nobody is
     * collecting.
     */
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    // Track ids already reported as played this session.
    internal val reportedTrackIds = mutableSetOf<String>()

    // Re-attach poll job
    private var reattachPollJob: Job? = null

    /**
     * The bootstrap callback is set before dht.start(). Each collector below starts once for the
     * life of the view model.
     */
    init {
        // IPv4 counts as reachable only when at least one IPv4 node was found.
        dht.onBootstrapDone = { found ->
            _ui.update { it.copy(dhtHasIpv4 = found > 0) }
        }
        dht.start()
        observeArtists()
        observeFavourites()
        observeGigs()
        watchPlayEvents()
        scheduleTokenRefresh()
        checkForUpdate()
    }

    /**
     * Compares against a fixed code of 1. For example, a release with versionCode 2 sets
     * updateInfo, and versionCode 1 leaves it null. Any failure is only logged.
     */
    private fun checkForUpdate() {
        viewModelScope.launch {
            try {
                val info = registryApi.getLatestRelease()
                // 1 is the version code of this build
                if (info.versionCode > 1) {
                    _updateInfo.value = info
                }
            } catch (e: Exception) {
                Log.d(TAG, "update check failed: ${e.message}")
            }
        }
    }

    // ── Init helpers ──────────────────────────────────────────────────────────

    private fun observeArtists() {
        // Each emission is stored whole in allArtists, so setCentre, setRadius and setLocation can
        // filter it again without waiting for the repository.
        viewModelScope.launch {
            repository.observeArtists()
                .map { withDistances(it) }
                .collect { artists ->
                    allArtists = artists
                    val state = _ui.value
                    // Example: with a radius of 25 and distances 10, 40 and null, the discovery
                    // list becomes [null, 10].
                    val discoverArtists = withRadius(artists, state.radiusKm)
                    // The map list follows the repository only in NODES mode. Otherwise the
                    // previous map list is kept.
                    val mapArtists = if (state.mapMode == MapMode.NODES) artists
                                     else _ui.value.artists
                    _ui.update { it.copy(discoverArtists = discoverArtists, artists = mapArtists) }
                }
        }
    }

    private fun observeFavourites() {
        viewModelScope.launch {
            repository.observeFavouriteArtists()
                .map { withDistances(it) }
                .collect { favs ->
                    _ui.update { it.copy(favouriteArtists = favs) }
                }
        }
    }

    /**
     * Gig lists that arrive while the map is not in GIGS mode are discarded. After a switch back,
     * the last stored list stays until the repository emits again.
     */
    private fun observeGigs() {
        viewModelScope.launch {
            repository.observeGigsWithLocation().collect { gigs ->
                if (_ui.value.mapMode == MapMode.GIGS) {
                    _ui.update { it.copy(gigs = gigs) }
                }
            }
        }
    }

    fun setMapMode(mode: MapMode) {
        _ui.update { it.copy(mapMode = mode) }
        // Entering GIGS mode starts a fetch for the artists on the map. Its results arrive later
        // through observeGigs.
        if (mode == MapMode.GIGS) refreshVisibleGigs()
    }

    /** Refresh gig data for the current artists. */
    private fun refreshVisibleGigs() {
        viewModelScope.launch {
            // Uses the map list, which outside NODES mode is the list kept from the last NODES
            // emission.
            repository.refreshGigsForArtists(_ui.value.artists)
        }
    }

    private fun watchPlayEvents() {
        // Each track is reported once per session, after 10 seconds of playback.
        viewModelScope.launch {
            // A StateFlow never completes, so this collect runs until viewModelScope is cancelled.
            playerState.collect(PlayEventCollector(this@MainViewModel, this))
        }
    }

    // ── Token silent refresh ──────────────────────────────────────────────────

    private fun scheduleTokenRefresh() {
        // The first check comes 60 seconds after start. Examples: 240 s remaining triggers a
        // refresh, 600 s does not, and -10 s does not.
        viewModelScope.launch {
            while (isActive) {
                delay(60_000L)
                // Proactively refresh when < 5 minutes remain
                if (subscriptionStore.state.value.let {
                        it.jwt != null && it.expiresInSeconds in 0..TOKEN_REFRESH_THRESHOLD_S
                    }) {
                    // The refresh launches its own coroutine, so a slow request does not delay the
                    // next check.
                    refreshSubscriptionToken()
                }
            }
        }
    }

    // ── Subscription — new checkout ───────────────────────────────────────────

    /**
     * Initiate a new Stripe Checkout session.
     * If the store already has a JWT, we first try to restore
     * a listener token without creating a duplicate subscription.
     */
    fun startCheckout(email: String) {
        // First tries to restore a token with a stored JWT, and only then starts a new checkout. A
        // 404 means the registry does not know that JWT, so it is wiped before checkout. Other
        // failures keep it.
        viewModelScope.launch {
            subscriptionStore.setCheckoutLoading(true)
            // Check if we already have a JWT that might be valid
            val existingJwt = subscriptionStore.jwt
            if (existingJwt != null) {
                try {
                    val resp = registryApi.getListenerToken("Bearer $existingJwt")
                    // On success no checkout URL is produced. The method returns before any
                    // checkout request.
                    subscriptionStore.saveToken(resp.token, resp.expiresAt)
                    _toastEvent.tryEmit("Subscription restored!")
                    Log.d(TAG, "existing subscription restored without Stripe")
                    return@launch
                } catch (e: HttpException) {
                    // Stale JWT — subscription no longer exists on registry, wipe it
                    if (e.code() == 404) subscriptionStore.clear()
                } catch (e: Exception) {
                    // Fall through to a new checkout
                }
            }
            try {
                val resp = registryApi.checkout(CheckoutRequest(email))
                // The JWT is saved before the URL is published, so handleSubscribeSuccess can read
                // it when payment completes.
                subscriptionStore.saveJwt(resp.token)
                _checkoutUrl.value = resp.sessionUrl
            } catch (e: HttpException) {
                if (e.code() == 409) {
                    // 409 → subscription already exists → switch to re-attach
                    Log.d(TAG, "409 subscription_exists, switching to reattach for $email")
                    // The checkout flag is cleared before handing over, because requestReattach
                    // sets its own loading state.
                    subscriptionStore.setCheckoutLoading(false)
                    requestReattach(email)
                } else {
                    Log.w(TAG, "checkout failed ${e.code()}: ${e.message}")
                    subscriptionStore.setError("Could not start checkout. Please check your connection.")
                }
            } catch (e: Exception) {
                Log.w(TAG, "checkout failed: ${e.message}")
                subscriptionStore.setError("Could not start checkout. Please check your connection.")
            }
        }
    }

    /** Clears the pending checkout URL once it has been handled. */
    fun consumeCheckoutUrl() { _checkoutUrl.value = null }

    /**
     * Called when payment succeeded.
     * Polls for a listener token up to five times until the subscription is active.
     */
    fun handleSubscribeSuccess() {
        // Five tries, each after a 2 s wait, so about 10 s plus request time before giving up. A
        // missing JWT uses up an attempt through continue. The first success returns at once.
        viewModelScope.launch {
            subscriptionStore.setActivating(true)
            // Activation may take a few seconds — poll every 2 seconds
            for (attempt in 0 until 5) {
                delay(2_000L)
                try {
                    val jwt = subscriptionStore.jwt
                        ?: continue
                    val resp = registryApi.getListenerToken("Bearer $jwt")
                    subscriptionStore.saveToken(resp.token, resp.expiresAt)
                    Log.d(TAG, "subscription activated, expires at ${resp.expiresAt}")
                    return@launch
                } catch (e: Exception) {
                    Log.w(TAG, "activation poll ${attempt + 1}/5 failed: ${e.message}")
                }
            }
            // Reached only after all five attempts fail. The error is set only if no active token
            // turned up.
            subscriptionStore.setActivating(false)
            if (!subscriptionStore.state.value.hasActiveToken) {
                subscriptionStore.setError("Subscription not yet active — it may take a moment. Try again shortly.")
            }
        }
    }

    fun handleSubscribeCancel() {
        subscriptionStore.clear()
    }

    fun clearSubscription() {
        subscriptionStore.clear()
    }

    /** Clears local state and informs the user that cancellation is handled via Stripe. */
    fun unsubscribe() {
        // Only local credentials are removed. No registry call is made, so billing is not
        // affected.
        subscriptionStore.clear()
        _toastEvent.tryEmit(
            "Subscription removed. To cancel billing, manage your " +
            "subscription via Stripe using your subscription email."
        )
    }

    // ── Re-attach ─────────────────────────────────────────────────────────────

    fun requestReattach(email: String) {
        // The poll token goes both to the store, for the UI state, and to the polling loop.
        viewModelScope.launch {
            subscriptionStore.setReattachLoading(true)
            try {
                val resp = registryApi.requestReattach(ReattachRequest(email))
                subscriptionStore.startPolling(resp.pollToken)
                startReattachPolling(resp.pollToken)
            } catch (e: Exception) {
                Log.w(TAG, "reattach request failed: ${e.message}")
                subscriptionStore.setError("Could not send reconnect email. Please check your connection.")
            }
        }
    }

    fun resetReattach() {
        // The poll job is cancelled first, so it cannot write to the store after the reset.
        reattachPollJob?.cancel()
        subscriptionStore.resetReattach()
    }

    /**
     * Polls every 3 s for up to 30 minutes, about 600 requests. A new call cancels any earlier
     * loop, so only one poll runs.
     */
    private fun startReattachPolling(pollToken: String) {
        reattachPollJob?.cancel()
        reattachPollJob = viewModelScope.launch {
            val deadline = System.currentTimeMillis() + 30 * 60_000L   // 30 min
            while (isActive && System.currentTimeMillis() < deadline) {
                delay(3_000L)
                try {
                    val pollResp = registryApi.pollReattach("Bearer $pollToken")
                    // Any other status, or confirmed without a token, keeps the loop polling.
                    if (pollResp.status == "confirmed" && pollResp.token != null) {
                        subscriptionStore.saveJwt(pollResp.token)
                        subscriptionStore.setActivating(true)
                        // Immediately get a listener token with the new JWT
                        val tokenResp = registryApi.getListenerToken("Bearer ${pollResp.token}")
                        subscriptionStore.saveToken(tokenResp.token, tokenResp.expiresAt)
                        Log.d(TAG, "reattach confirmed, subscription restored")
                        return@launch
                    }
                } catch (e: HttpException) {
                    if (e.code() == 404) {
                        // Poll session expired
                        subscriptionStore.setError("This link has expired. Please request a new one.")
                        return@launch
                    }
                    Log.w(TAG, "reattach poll error ${e.code()}: ${e.message}")
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from resetReattach or a new poll ends the loop
                    // instead of being logged as a poll error.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "reattach poll error: ${e.message}")
                }
            }
            // Reached only when the deadline passes while the job is still active. A cancelled job
            // reports no timeout.
            if (isActive) {
                subscriptionStore.stopPolling()
                subscriptionStore.setError("Confirmation not received. Please request a new link.")
            }
        }
    }

    // ── Silent token refresh ──────────────────────────────────────────────────

    private fun refreshSubscriptionToken() {
        // The JWT is read before launching. Without one, the call does nothing.
        val jwt = subscriptionStore.jwt ?: return
        viewModelScope.launch {
            try {
                val resp = registryApi.refreshListenerToken("Bearer $jwt")
                subscriptionStore.saveToken(resp.token, resp.expiresAt)
                Log.d(TAG, "subscription token refreshed")
            } catch (e: HttpException) {
                // 402 is treated as an ended subscription, so credentials are wiped. Other HTTP
                // codes keep them for the next try one minute later.
                if (e.code() == 402) {
                    // Subscription inactive → wipe credentials and tell the user
                    Log.w(TAG, "subscription inactive (402), clearing credentials")
                    subscriptionStore.clear()
                    _toastEvent.tryEmit("Your VellaVik subscription has ended. Subscribe again to unlock exclusive tracks.")
                } else {
                    Log.w(TAG, "token refresh failed ${e.code()}: ${e.message}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "token refresh network error: ${e.message}")
            }
        }
    }

    // ── Location ──────────────────────────────────────────────────────────────

    fun setLocation(lat: Double, lng: Double) {
        // Coordinates are stored as Float, so they lose precision past about seven significant
        // digits.
        prefs.edit().putFloat("last_lat", lat.toFloat()).putFloat("last_lng", lng.toFloat()).apply()
        _ui.update { state ->
            val cLat   = state.centreLat ?: lat
            val cLng   = state.centreLng ?: lng
            // Bumped only on the first fix. For example, centreRequest 0 becomes 1 when userLat
            // was null, and later fixes leave it at 1.
            val req    = if (state.userLat == null) state.centreRequest + 1 else state.centreRequest
            // Distances are measured from the centre, not from the new user position.
            val updated = allArtists.map { a ->
                a.copy(distance = haversineKm(cLat, cLng, a.lat, a.lng))
            }
            state.copy(
                userLat = lat, userLng = lng,
                centreLat = cLat, centreLng = cLng, centreRequest = req,
                discoverArtists = withRadius(updated, state.radiusKm)
            )
        }
        // Both run after the state update, so refreshAll reads the new userLat and userLng.
        refreshAll()
        startSse(lat, lng)
    }

    fun requestCentre() {
        // A counter, so each call gives a new value even when the position is unchanged.
        _ui.update { it.copy(centreRequest = it.centreRequest + 1) }
    }

    /**
     * Moves only the centre and recomputes the discovery list. No registry or DHT refresh starts.
     */
    fun setCentre(lat: Double, lng: Double) {
        _ui.update { state ->
            val updated = allArtists.map { a ->
                a.copy(distance = haversineKm(lat, lng, a.lat, a.lng))
            }
            state.copy(centreLat = lat, centreLng = lng,
                discoverArtists = withRadius(updated, state.radiusKm))
        }
    }

    /**
     * The new radius filters the cached list straight away. The stream picks up the radius only on
     * its next reconnect.
     */
    fun setRadius(km: Float) {
        _ui.update { state ->
            state.copy(radiusKm = km, discoverArtists = withRadius(withDistances(allArtists), km))
        }
    }

    // ── Artist detail ─────────────────────────────────────────────────────────

    fun selectArtist(artist: Artist) {
        // Detail fields are reset at once, so gigs and tip config from the previous artist are not
        // shown while the new ones load.
        _ui.update { it.copy(
            selectedArtist = artist,
            selectedArtistIsOffline = !artist.online,
            selectedArtistGigs      = emptyList(),
            selectedArtistTipConfig = null,
            gigsLoading             = true
        )}
        viewModelScope.launch {
            val tracks = repository.fetchTracksForArtist(artist)
            // An earlier artist's late answer is dropped: only the artist still selected takes it.
            _ui.update { if (it.selectedArtist?.id == artist.id) it.copy(selectedArtistTracks = tracks) else it }
        }
        // Runs beside the track load. gigsLoading is cleared only here, so tracks may arrive
        // before or after it.
        viewModelScope.launch {
            // Tip config is fetched only after the gigs call returns, so gigsLoading covers both.
            val gigs      = repository.fetchGigsForArtist(artist)
            val tipConfig = repository.fetchTipConfig(artist)
            _ui.update { if (it.selectedArtist?.id == artist.id)
                it.copy(selectedArtistGigs = gigs, selectedArtistTipConfig = tipConfig, gigsLoading = false) else it }
        }
    }

    fun clearSelectedArtist() {
        _ui.update { it.copy(selectedArtist = null, selectedArtistTracks = emptyList(),
            selectedArtistGigs = emptyList(), selectedArtistTipConfig = null) }
    }

    /**
     * The new value comes from the artist passed in, not from stored state. The repository lists
     * update through their own flows, so only the open detail view is changed here.
     */
    fun toggleFavourite(artist: Artist) {
        val newFav = !artist.favourite
        viewModelScope.launch { repository.toggleFavourite(artist.id, newFav) }
        _ui.update { state ->
            val selected = if (state.selectedArtist?.id == artist.id)
                state.selectedArtist?.copy(favourite = newFav) else null
            // When another artist is selected, or none, selectedArtist stays as it was.
            state.copy(selectedArtist = selected ?: state.selectedArtist)
        }
    }

    // ── Player ────────────────────────────────────────────────────────────────

    fun playTrack(track: Track, queue: List<Track> = listOf(track)) {
        // A track missing from the queue gives index -1, which becomes 0, so playback starts at
        // the first entry.
        player.play(queue, queue.indexOf(track).coerceAtLeast(0))
    }

    fun setMapTheme(theme: MapTheme) { settingsStore.setMapTheme(theme) }

    fun setServerEnabled(enabled: Boolean) {
        settingsStore.setServerEnabled(enabled)
        refreshAll()
    }

    fun setDhtEnabled(enabled: Boolean) {
        settingsStore.setDhtEnabled(enabled)
        if (!enabled) {
            _ui.update { it.copy(dhtStatus = "idle") }
        }
        refreshAll()
    }

    // ── Data refresh ──────────────────────────────────────────────────────────

    fun refreshAll() {
        // Settings are read once, before launch, so a change during the refresh affects only the
        // next call.
        val settings = settingsStore.settings.value

        viewModelScope.launch {
            _ui.update { it.copy(isRefreshing = true) }
            val lat = _ui.value.userLat
            val lng = _ui.value.userLng

            // 1. Server refresh — fetch from registry
            if (settings.serverEnabled && lat != null && lng != null) {
                // The radius is cut to an Int, so 37.8 km is sent as 37.
                repository.refreshFromRegistry(lat, lng, _ui.value.radiusKm.toInt())
            }

            // 2. Read the 50 most recent entries (always — even if both backends are off)
            val cached = repository.getRecentTracks(50)
            // isRefreshing ends before the DHT scan, so the spinner does not wait for it.
            _ui.update { it.copy(chartTracks = cached, isRefreshing = false) }

            // 3. DHT scan
            if (settings.dhtEnabled && lat != null && lng != null) {
                // Moves from scanning to done only when refreshFromDht returns. The status is not
                // changed if it throws.
                _ui.update { it.copy(dhtStatus = "scanning") }
                repository.refreshFromDht(lat, lng, _ui.value.radiusKm)
                _ui.update { it.copy(dhtStatus = "done") }
            }

            // 4. Refresh gig data for map if in gigs mode
            if (_ui.value.mapMode == MapMode.GIGS) {
                // Uses the map's artist list.
                repository.refreshGigsForArtists(_ui.value.artists)
            }
        }
    }

    // ── SSE live updates ──────────────────────────────────────────────────────

    private fun startSse(lat: Double, lng: Double) {
        // Latitude and longitude are fixed for this connection. Only the radius is read again on
        // each reconnect.
        sseJob?.cancel()
        sseJob = viewModelScope.launch {
            var retryDelay = 2_000L
            while (isActive) {
                try {
                    // The radius sent is at least 50. For example, 20 km is sent as 50, and 75.6
                    // km as 75.
                    val radius = _ui.value.radiusKm.toInt().coerceAtLeast(50)
                    val url = "${RegistryApiService.baseUrl()}api/sync/stream?lat=$lat&lng=$lng&radius=$radius"
                    sseClient.events(url).collect { (event, data) ->
                        handleSseEvent(event, data)
                        // Any event resets the wait, so after a long healthy connection the first
                        // reconnect waits 2 s again.
                        retryDelay = 2_000L  // reset backoff on any successful event
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "SSE disconnected, retrying in ${retryDelay}ms: ${e.message}")
                }
                // Runs after errors and after the stream ends normally. Waits are 2, 4, 8, 16, 32,
                // then 60 s for every later try.
                if (isActive) delay(retryDelay)
                retryDelay = (retryDelay * 2).coerceAtMost(60_000L)
            }
        }
    }

    /**
     * Any parse or database error is logged and ignored. Unknown event names are ignored. A
     * missing artistId returns early through return.
     */
    internal suspend fun handleSseEvent(event: String, data: String) {
        try {
            val json = JsonParser.parseString(data).asJsonObject
            when (event) {
                "artist:online" -> {
                    val key = json.get("artistId")?.asString ?: return
                    // A missing or blank endpoint changes only the online flag and keeps the
                    // stored URL.
                    val url = json.get("endpointUrl")?.asString ?: ""
                    if (url.isNotBlank()) db.artistDao().updateOnlineAndUrl(key, 1, url)
                    else db.artistDao().updateOnline(key, 1)
                }
                "artist:offline" -> {
                    val key = json.get("artistId")?.asString ?: return
                    db.artistDao().updateOnline(key, 0)
                }
                "catalog:updated" -> {
                    val key = json.get("artistId")?.asString ?: return
                    if (_ui.value.selectedArtist?.id == key) {
                        // Selects the same artist again, which reloads its tracks, gigs and tip
                        // config.
                        _ui.value.selectedArtist?.let { selectArtist(it) }   // reload track list
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "SSE parse error for event '$event': ${e.message}")
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCleared() {
        // Both jobs would end with viewModelScope anyway. The DHT and the player are stopped
        // explicitly before super.onCleared().
        sseJob?.cancel()
        reattachPollJob?.cancel()
        dht.stop(); player.release(); super.onCleared()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    internal fun withDistances(artists: List<Artist>): List<Artist> {
        // Each coordinate prefers the centre and falls back to the user position. With neither,
        // the list comes back unchanged, keeping any stored distances.
        val lat = _ui.value.centreLat ?: _ui.value.userLat ?: return artists
        val lng = _ui.value.centreLng ?: _ui.value.userLng ?: return artists
        return artists.map { a ->
            a.copy(distance = haversineKm(lat, lng, a.lat, a.lng))
        }
    }

    /**
     * Artists with no distance are always kept. sortedBy puts null first, so [40, null, 10] within
     * 50 km becomes [null, 10, 40].
     */
    internal fun withRadius(artists: List<Artist>, km: Float): List<Artist> =
        artists.filter { it.distance == null || it.distance <= km }.sortedBy { it.distance }
}
