// Stand-in for Google Play services' fused location API (which cannot run here): only the members
// MainActivity calls, answered from Android's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
