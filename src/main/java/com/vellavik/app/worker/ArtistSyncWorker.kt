/*
 * Pulls artist changes from a registry in pages of up to 200 and upserts them into Room. The last
 * sync time and location come from shared preferences. Each page's geohashes are decoded into
 * coordinates, and its artists are stored tagged as registry-sourced. The saved timestamp then
 * advances to that page's server time.
 */
package com.vellavik.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.data.db.entities.toEntity
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.DiscoverySource
import com.vellavik.app.dht.decodeGeohash
import com.vellavik.app.network.RegistryApiService

class ArtistSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val prefs    = applicationContext.getSharedPreferences("vellavik", Context.MODE_PRIVATE)
        // Starts at 0 when nothing is saved, so the first run requests every change.
        var sinceMs  = prefs.getLong("last_sync_ms", 0L)
        val lat      = prefs.getFloat("last_lat", 52.5f).toDouble()
        val lng      = prefs.getFloat("last_lng", -1.5f).toDouble()
        return try {
            val api      = RegistryApiService.getInstance()
            val db       = VellaVikDatabase.get(applicationContext)

            var response = api.getDelta(sinceMs, lat, lng, 200)

            while (true) {
                val entities = response.artists.map { dto ->
                    val (decLat, decLng) = decodeGeohash(dto.geohash)
                    Artist(
                        dto.id, dto.name, dto.bio, dto.genres, dto.geohash, dto.city,
                        decLat, decLng, dto.endpointUrl, dto.publicKey, dto.seq, dto.signature, dto.online,
                        source = DiscoverySource.REGISTRY
                    ).toEntity()
                }
                db.artistDao().upsertAll(entities)

                // The cursor is saved after each page's upsert, so a failure mid-loop resumes
                // after the last stored page.
                prefs.edit().putLong("last_sync_ms", response.serverMs).apply()
                sinceMs = response.serverMs

                if (!response.hasMore) break
                response = api.getDelta(sinceMs, lat, lng, 200)
            }
            Result.success()
        } catch (e: Exception) {
            // Any exception, from the network or the database, asks WorkManager to rerun the job
            // later.
            Result.retry()
        }
    }
}
