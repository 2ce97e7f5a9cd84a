package com.vellavik.app.worker

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.vellavik.app.MainActivity
import com.vellavik.app.R
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.data.db.entities.toArtist
import com.vellavik.app.network.NodeApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FavouriteCheckWorker"

const val CHANNEL_FAVOURITES = "vellavik_favourites"

/**
 * Background worker that checks whether any favourited artists have posted new
 * tracks or gigs.  Posts a notification for each finding.
 *
 * Logic:
 *   For every favourite artist in Room:
 *     1. Fetch the artist's tracks.  If the stored count is known and the fetched
 *        count is larger → new music.
 *     2. Fetch the artist's gigs.  Compare returned gig IDs against what's already cached in Room.
 *        If any IDs are absent → new gig.
 *
 * If a check for an artist fails, that artist is skipped.
 */
class FavouriteCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val db   = VellaVikDatabase.get(applicationContext)
        val dao  = db.artistDao()
        val favs = dao.getFavouritesOnce()
        if (favs.isEmpty()) return@withContext Result.success()

        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        for (fav in favs) {
            val artist = fav.toArtist()
            try {
                val api = NodeApiService.forNode(artist.nodeUrl)

                // ── Check for new tracks ──────────────────────────────────────────
                val tracksResp = api.getTracks()
                val newTrackCount = tracksResp.tracks.size
                // A stored count of 0 is treated as unknown, so nothing fires until a nonzero
                // count is known; e.g. stored 3, fetched 5 gives "2 new tracks".
                if (artist.trackCount > 0 && newTrackCount > artist.trackCount) {
                    val newCount = newTrackCount - artist.trackCount
                    // The id is fixed per artist and kind, so a later run replaces this
                    // notification instead of stacking another.
                    postNotification(
                        nm    = nm,
                        id    = (artist.id + "_tracks").hashCode(),
                        title = "New music from ${artist.name}",
                        text  = "$newCount new track${if (newCount > 1) "s" else ""} available"
                    )
                    Log.d(TAG, "New tracks for ${artist.name}: $newTrackCount vs ${artist.trackCount}")
                }

                // ── Check for new gigs ────────────────────────────────────────────
                val knownGigIds = db.gigDao().getIdsByArtist(artist.id).toSet()
                val gigsResp    = api.getGigs()
                // Known IDs are read from Room before the fetch; any returned gig not among them
                // counts as new.
                val freshGigs   = gigsResp.gigs.filter { it.id !in knownGigIds }
                if (freshGigs.isNotEmpty()) {
                    // Only the first new gig is named; one notification per artist stands for all
                    // of them.
                    val g = freshGigs.first()
                    postNotification(
                        nm    = nm,
                        id    = (artist.id + "_gigs").hashCode(),
                        title = "New gig from ${artist.name}",
                        text  = "${g.title} · ${g.venue}, ${g.city}"
                    )
                    Log.d(TAG, "New gig for ${artist.name}: ${g.title}")
                }

            } catch (e: Exception) {
                // One artist's failure is logged and skipped so the rest are still checked; the
                // run still reports success.
                Log.d(TAG, "Check for ${artist.name} skipped (offline?): ${e.message}")
            }
        }

        Result.success()
    }

    private fun postNotification(nm: NotificationManager, id: Int, title: String, text: String) {
        val tapIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The notification id doubles as the request code, so each artist and kind keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes it when reused.
        val pending = PendingIntent.getActivity(
            applicationContext, id, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_FAVOURITES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        nm.notify(id, notification)
    }
}
