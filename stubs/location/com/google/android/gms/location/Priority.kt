// Stand-in for Google Play services' location priorities (see LocationServices.kt).
package com.google.android.gms.location

object Priority {
    /**
     * Only this priority is defined; Play services' Priority also has high-accuracy, low-power and
     * passive ones.
     */
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
