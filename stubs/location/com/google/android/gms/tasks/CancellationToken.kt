// Stand-in for Google Play services' CancellationToken (see location/LocationServices.kt).
package com.google.android.gms.tasks

/**
 * Play services' class also declares onCanceledRequested; this one has no cancellation listeners.
 */
abstract class CancellationToken {
    abstract val isCancellationRequested: Boolean
}
