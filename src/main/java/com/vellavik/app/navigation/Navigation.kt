/*
 * Acts as the app's root composable: it collects the view model's state flows into Compose state,
 * builds a bottom bar from a mini player stacked over a tab bar, and routes four tab destinations
 * through a NavHost. Every screen reads the same collected snapshots and sends user actions back
 * to MainViewModel through lambdas, so navigation holds no data of its own. Toast events from the
 * view model are shown in the Scaffold's snackbar host. Switching tabs pops back to the Map start
 * destination, saving and restoring each tab's state along the way.
 */
package com.vellavik.app.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.vellavik.app.ui.components.MiniPlayer
import com.vellavik.app.ui.screens.ChartsScreen
import com.vellavik.app.ui.screens.DiscoverScreen
import com.vellavik.app.ui.screens.MapScreen
import com.vellavik.app.ui.screens.SettingsScreen
import com.vellavik.app.ui.theme.VellaVikBlack
import com.vellavik.app.ui.theme.VellaVikMuted
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSurface
import com.vellavik.app.viewmodel.MainViewModel
import kotlinx.coroutines.flow.collectLatest

/**
 * The list order sets the left-to-right order of the bottom bar items, and Map, listed first, is
 * also the NavHost start destination.
 */
private val tabs = listOf(Tab.Map, Tab.Charts, Tab.Discover, Tab.Settings)

/**
 * onRequestLocation is called only from the Map screen's centre-on-user action, right after
 * viewModel.requestCentre(), so the host hears of each such request.
 */
@Composable
fun AppNavigation(
    viewModel: MainViewModel,
    onRequestLocation: () -> Unit,
) {
    // Each collectAsState subscribes while this composable is in composition and recomposes on
    // every new value; all screens below share these snapshots rather than collecting on their
    // own.
    val uiState by viewModel.ui.collectAsState()
    val ps by viewModel.playerState.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val subscription by viewModel.subscription.collectAsState()
    val checkoutUrl by viewModel.checkoutUrl.collectAsState()
    val updateInfo by viewModel.updateInfo.collectAsState()
    // The controller is remembered, so the back stack survives recomposition; currentRoute is null
    // until the graph has an entry, and then no tab shows as selected.
    val nav = rememberNavController()
    val currentEntry by nav.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route
    // One remembered host keeps queued snackbars across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so collection starts once and is not restarted by recomposition. showSnackbar
    // suspends until the snackbar closes; with collectLatest a newer message cancels that wait,
    // which dismisses the older snackbar, so a burst of toasts ends on the latest one.
    LaunchedEffect(Unit) {
        viewModel.toastEvent.collectLatest { message ->
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short,
            )
        }
    }

    // The bottomBar holds both the mini player and the tab bar, so innerPadding's bottom inset
    // covers their combined height.
    Scaffold(
        bottomBar = {
            Column {
                // onOpen is null when nothing is playing, which gives MiniPlayer no open action;
                // otherwise the lambda captures the current track and the uiState of this
                // composition.
                MiniPlayer(
                    ps = ps,
                    onPlayPause = { viewModel.player.playPause() },
                    onNext = { viewModel.player.next() },
                    onPrev = { viewModel.player.prev() },
                    onOpen = ps.currentTrack?.let { track ->
                        {
                            // Find the artist for this track and navigate to Map
                            val artist = uiState.discoverArtists.firstOrNull { it.id == track.artistId }
                                ?: uiState.favouriteArtists.firstOrNull { it.id == track.artistId }
                            // The artist is searched in discoverArtists first, then
                            // favouriteArtists; if it is in neither list, the tap does nothing.
                            if (artist != null) {
                                viewModel.selectArtist(artist)
                                // Non-inclusive popUpTo drops any destinations above Map but keeps
                                // Map itself, and launchSingleTop stops a second Map entry when
                                // Map is already on top.
                                nav.navigate(Tab.Map.route) {
                                    popUpTo(Tab.Map.route) { inclusive = false }
                                    launchSingleTop = true
                                }
                            }
                        }
                    },
                )
                // Each item is marked selected by comparing its route with the current back stack
                // route, and that choice also picks the filled or outlined icon.
                NavigationBar(containerColor = VellaVikSurface) {
                    tabs.forEach { tab ->
                        val selected = currentRoute == tab.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                nav.navigate(tab.route) {
                                    // Popping to Map saves the state of the tabs being removed,
                                    // and restoreState brings a tab's state back when it is picked
                                    // again. For example, going Charts to Discover saves Charts,
                                    // and returning to Charts restores its state.
                                    popUpTo(Tab.Map.route) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    if (selected) tab.selectedIcon else tab.unselectedIcon,
                                    contentDescription = tab.label,
                                )
                            },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = VellaVikOrange,
                                selectedTextColor = VellaVikOrange,
                                indicatorColor = VellaVikOrange.copy(alpha = 0.15f),
                                unselectedIconColor = VellaVikMuted,
                                unselectedTextColor = VellaVikMuted,
                            ),
                        )
                    }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        containerColor = VellaVikBlack,
    ) { innerPadding ->
        NavHost(
            navController = nav,
            startDestination = Tab.Map.route,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Map gets no innerPadding, so it draws under the bottom bar; it receives
            // miniPlayerHeight instead to offset its own content.
            composable(Tab.Map.route) {
                MapScreen(
                    uiState = uiState,
                    track = ps.currentTrack,
                    mapTheme = settings.mapTheme,
                    onArtistSelected = { artist -> viewModel.selectArtist(artist) },
                    onClearArtist = { viewModel.clearSelectedArtist() },
                    onPlayTrack = { t, q -> viewModel.playTrack(t, q) },
                    onRadiusChange = { radius -> viewModel.setRadius(radius) },
                    onCentreChanged = { lat, lon -> viewModel.setCentre(lat, lon) },
                    onCentreOnUser = {
                        viewModel.requestCentre()
                        onRequestLocation()
                    },
                    onFavouriteToggle = { artist -> viewModel.toggleFavourite(artist) },
                    onThemeChange = { theme -> viewModel.setMapTheme(theme) },
                    onMapModeChange = { mode -> viewModel.setMapMode(mode) },
                    miniPlayerHeight = innerPadding.calculateBottomPadding(),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // isLoading follows uiState.isRefreshing, the same flag that covers the shared
            // refresh, not a flag of its own for charts.
            composable(Tab.Charts.route) {
                ChartsScreen(
                    tracks = uiState.chartTracks,
                    currentTrack = ps.currentTrack,
                    isLoading = uiState.isRefreshing,
                    onPlayTrack = { t, q -> viewModel.playTrack(t, q) },
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                )
            }
            // Discover shares the Map screen's artist selection, playback and favourite callbacks,
            // so a selection made here is also seen on Map through uiState.
            composable(Tab.Discover.route) {
                DiscoverScreen(
                    uiState = uiState,
                    currentTrack = ps.currentTrack,
                    onArtistSelected = { artist -> viewModel.selectArtist(artist) },
                    onClearArtist = { viewModel.clearSelectedArtist() },
                    onPlayTrack = { t, q -> viewModel.playTrack(t, q) },
                    onFavouriteToggle = { artist -> viewModel.toggleFavourite(artist) },
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                )
            }
            // checkoutUrl is passed in as pendingCheckoutUrl, and SettingsScreen reports back
            // through onCheckoutUrlConsumed, which calls viewModel.consumeCheckoutUrl().
            composable(Tab.Settings.route) {
                SettingsScreen(
                    settings = settings,
                    subscription = subscription,
                    pendingCheckoutUrl = checkoutUrl,
                    release = updateInfo,
                    onDhtToggle = { viewModel.setDhtEnabled(it) },
                    onServerToggle = { viewModel.setServerEnabled(it) },
                    onStartCheckout = { email -> viewModel.startCheckout(email) },
                    onCheckoutUrlConsumed = { viewModel.consumeCheckoutUrl() },
                    onClearSubscription = { viewModel.clearSubscription() },
                    onUnsubscribe = { viewModel.unsubscribe() },
                    onRequestReattach = { email -> viewModel.requestReattach(email) },
                    onResetReattach = { viewModel.resetReattach() },
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                )
            }
        }
    }
}
