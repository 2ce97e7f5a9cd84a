// Stand-in for Google Play services' fused location client (see LocationServices.kt): the current
// location is the freshest last-known fix of the device's GPS and network providers.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient internal constructor(private val context: Context) {

    @Suppress("MissingPermission")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val manager = context.getSystemService(LocationManager::class.java)
        // Ignores priority and the token and returns the newest last-known fix; Play services
        // works out a current location.
        val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { manager?.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        return Task(fix)
    }
}
