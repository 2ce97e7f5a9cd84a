/*
 * Hosts the Compose UI, creates a notification channel, schedules two periodic background jobs,
 * and passes the device location and subscribe deep links to the shared view model. onCreate runs
 * these steps in order. The view model is assigned before setContent and handleIntent, since
 * reading the lateinit field earlier would throw. Location goes from the permission check or the
 * permission result into fetchLocation, which posts coordinates to the view model. Deep links go
 * through the same handleIntent, whether they arrive at launch or later through onNewIntent.
 */
package com.vellavik.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.vellavik.app.navigation.AppNavigation
import com.vellavik.app.ui.theme.VellaVikTheme
import com.vellavik.app.viewmodel.MainViewModel
import com.vellavik.app.worker.ArtistSyncWorker
import com.vellavik.app.worker.CHANNEL_FAVOURITES
import com.vellavik.app.worker.FavouriteCheckWorker
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    private lateinit var appViewModel: MainViewModel

    private val locationClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * Registered as a property initializer so it exists before the activity starts. One granted
     * entry is enough, so {FINE=false, COARSE=true} still fetches. If both are denied, nothing
     * happens.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) fetchLocation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        createNotificationChannels()
        scheduleBackgroundSync()

        appViewModel = ViewModelProvider(this)[MainViewModel::class.java]
        setContent {
            VellaVikTheme {
                AppNavigation(
                    viewModel = appViewModel,
                    onRequestLocation = { requestLocationPermission() },
                )
            }
        }
        // Runs on every onCreate, so recreating the activity checks or asks again and refreshes
        // the location.
        requestLocationPermission()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val data = intent.data ?: return
        if (data.scheme != "vellavik" || data.host != "subscribe") return
        when (data.path) {
            "/success" -> appViewModel.handleSubscribeSuccess()
            "/cancel"  -> appViewModel.handleSubscribeCancel()
        }
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_FAVOURITES,
            "Favourites",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = "New tracks and gigs from your favourite artists"
        // getSystemService may return null here, and then no channel is created.
        manager?.createNotificationChannel(channel)
    }

    private fun scheduleBackgroundSync() {
        val wm = WorkManager.getInstance(this)
        // KEEP leaves an already enqueued job with the same unique name untouched, so calling this
        // on every launch does not restart either schedule. Fifteen minutes is the shortest period
        // WorkManager allows.
        wm.enqueueUniquePeriodicWork(
            "artist_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ArtistSyncWorker>(15L, TimeUnit.MINUTES).build(),
        )
        wm.enqueueUniquePeriodicWork(
            "favourite_check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<FavouriteCheckWorker>(2L, TimeUnit.HOURS).build(),
        )
    }

    /**
     * Also called from the UI through onRequestLocation. Coarse is requested alongside fine so the
     * user can grant approximate location only.
     */
    fun requestLocationPermission() {
        // Only fine location is checked. With coarse alone granted, the request is launched again
        // and its callback does the fetch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fetchLocation()
        } else {
            locationPermission.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        }
    }

    private fun fetchLocation() {
        // The result can be null when no fix is available, and then the view model is not updated.
        @Suppress("MissingPermission")
        locationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
            .addOnSuccessListener { loc ->
                loc?.let { appViewModel.setLocation(it.latitude, it.longitude) }
            }
    }
}
