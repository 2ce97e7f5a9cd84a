// Stand-in for Google Play services' Task (see location/LocationServices.kt): an already completed
// result handed to each success listener.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        // Runs the listener at once on the calling thread; Play services calls it on the main
        // thread.
        listener.onSuccess(result)
        return this
    }
}
