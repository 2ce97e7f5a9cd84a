/*
 * Gathers artists, tracks and gigs from the registry API, a DHT lookup and each artist's own node,
 * writes them into the Room database, and exposes cached rows as Flows mapped to model types. The
 * refresh and fetch methods catch exceptions and log them, so a failed network call leaves the
 * cache as it was rather than reaching the caller. Track fetching tries the artist's node first
 * and falls back to the registry catalog. Gig fetching falls back to gigs already cached. The
 * observe methods only emit what earlier refresh, fetch or toggle calls have written.
 */
package com.vellavik.app.data.repository

import android.util.Log
import com.vellavik.app.data.db.VellaVikDatabase
import com.vellavik.app.data.db.entities.GigEntity
import com.vellavik.app.data.db.entities.toArtist
import com.vellavik.app.data.db.entities.toEntity
import com.vellavik.app.data.db.entities.toGig
import com.vellavik.app.data.db.entities.toTrack
import com.vellavik.app.data.model.Artist
import com.vellavik.app.data.model.DiscoverySource
import com.vellavik.app.data.model.Gig
import com.vellavik.app.data.model.GigMapEntry
import com.vellavik.app.data.model.Track
import com.vellavik.app.dht.DhtDiscovery
import com.vellavik.app.dht.decodeGeohash
import com.vellavik.app.dht.haversineKm
import com.vellavik.app.network.NodeApiService
import com.vellavik.app.network.RegistryApiService
import com.vellavik.app.network.TipConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ArtistRepository(
    private val db: VellaVikDatabase,
    private val dht: DhtDiscovery
) {
    // ─── Artists ────────────────────────────────────────────────────────

    fun observeArtists(): Flow<List<Artist>> =
        db.artistDao().observeAll().map { it.map { e -> e.toArtist() } }

    fun observeFavouriteArtists(): Flow<List<Artist>> =
        db.artistDao().observeFavourites().map { it.map { e -> e.toArtist() } }

    suspend fun toggleFavourite(artistId: String, isFavourite: Boolean) {
        // The favourite flag is passed to the DAO as an integer, 1 for favourite and 0 otherwise.
        db.artistDao().setFavourite(artistId, if (isFavourite) 1 else 0)
    }

    /**
     * Fetch nearby artists from the Registry API and cache in Room.
     */
    suspend fun refreshFromRegistry(lat: Double, lng: Double, radiusKm: Int) {
        try {
            Log.d(TAG, "refreshFromRegistry: lat=$lat lng=$lng radius=$radiusKm")
            val response = RegistryApiService.getInstance().getNearbyArtists(lat, lng, radiusKm)
            Log.d(TAG, "refreshFromRegistry: got ${response.artists.size} artists")
            // Each profile carries only a geohash, so coordinates are decoded from it and the
            // distance is measured from the query point to that decoded position; a shorter
            // geohash gives a coarser distance.
            val entities = response.artists.map { profile ->
                val (decLat, decLng) = decodeGeohash(profile.geohash)
                Artist(
                    profile.id,
                    profile.name,
                    profile.bio,
                    profile.genres,
                    profile.geohash,
                    profile.city,
                    decLat,
                    decLng,
                    profile.endpointUrl,
                    profile.publicKey,
                    profile.seq,
                    profile.signature,
                    profile.online,
                    distance = haversineKm(lat, lng, decLat, decLng),
                    source = DiscoverySource.REGISTRY
                ).toEntity()
            }
            // Upserting means that refreshing the same artist ids again updates their rows in
            // place instead of adding duplicates.
            db.artistDao().upsertAll(entities)
        } catch (e: Exception) {
            // Any failure, whether network, decoding or database, is only logged here, so the
            // caller cannot tell a failed refresh from an empty area and the previously cached
            // artists stay visible.
            Log.w(TAG, "registry refresh failed: ${e.message}", e)
        }
    }

    /**
     * Discover artists from the DHT and cache results in Room.
     */
    suspend fun refreshFromDht(lat: Double, lng: Double, radiusKm: Float) {
        try {
            // This takes the radius as a Float, while the registry refresh takes an Int, so
            // callers doing both must convert.
            val found = dht.findNearbyArtists(lat, lng, radiusKm)
            val artists = found.map { it.toEntity() }
            db.artistDao().upsertAll(artists)
        } catch (e: Exception) {
            Log.w(TAG, "DHT refresh failed: ${e.message}")
        }
    }

    // ─── Tracks ─────────────────────────────────────────────────────────

    /**
     * Fetch tracks from an artist's node and cache them.
     * Falls back to the registry's track catalog on error.
     */
    suspend fun fetchTracksForArtist(artist: Artist): List<Track> {
        return try {
            val nodeApi = NodeApiService.forNode(artist.nodeUrl)
            val response = nodeApi.getTracks()
            val baseUrl = artist.nodeUrl.trimEnd('/')
            val tracks = response.tracks.map { dto ->
                Track(
                    id = "${artist.id}:${dto.id}",
                    rawId = dto.id,
                    artistId = artist.id,
                    title = dto.title,
                    artistName = dto.artist ?: artist.name,
                    album = dto.album ?: "",
                    durationMs = if (dto.duration != null) (dto.duration * 1000).toLong()
                        else ((dto.durationSeconds ?: 0) * 1000L),
                    streamUrl = "$baseUrl/stream/${dto.id}",
                    artworkUrl = "$baseUrl/api/tracks/${dto.id}/artwork",
                    albumArtKey = dto.albumArtKey,
                    trackNumber = dto.trackNumber,
                    subscriptionRequired = dto.access == "subscription",
                    nodeUrl = artist.nodeUrl
                )
            }
            db.trackDao().upsertAll(tracks.map { it.toEntity() })
            // The favourites check compares a node's track count with this one.
            db.artistDao().updateTrackCount(artist.id, tracks.size)
            tracks
        } catch (e: Exception) {
            Log.w(TAG, "fetchTracks from Pi for ${artist.name} failed: ${e.message}")
            // Try the registry's catalog endpoint instead
            fetchTracksFromCatalog(artist)
        }
    }

    /**
     * Fetch from the registry's track catalog endpoint.
     */
    private suspend fun fetchTracksFromCatalog(artist: Artist): List<Track> {
        return try {
            val response = RegistryApiService.getInstance().getTrackCatalog(artist.id)
            // Catalog tracks are neither cached nor counted into the artist's track count, unlike
            // tracks from the node. Their stream and artwork URLs still point at the artist's
            // node.
            val baseUrl = artist.nodeUrl.trimEnd('/')
            response.tracks.map { dto ->
                Track(
                    id = "${artist.id}:${dto.id}",
                    rawId = dto.id,
                    artistId = artist.id,
                    title = dto.title,
                    artistName = dto.artist ?: artist.name,
                    album = dto.album ?: "",
                    durationMs = if (dto.duration != null) (dto.duration * 1000).toLong()
                        else ((dto.durationSeconds ?: 0) * 1000L),
                    streamUrl = "$baseUrl/stream/${dto.id}",
                    artworkUrl = "$baseUrl/api/tracks/${dto.id}/artwork",
                    albumArtKey = dto.albumArtKey,
                    trackNumber = dto.trackNumber,
                    subscriptionRequired = dto.access == "subscription",
                    nodeUrl = artist.nodeUrl
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchCatalog for ${artist.name} failed: ${e.message}")
            // An empty list here looks the same as an artist who has no tracks.
            emptyList()
        }
    }

    fun observeTracksForArtist(artistId: String): Flow<List<Track>> =
        db.trackDao().observeByArtist(artistId).map { it.map { e -> e.toTrack() } }

    // ─── Gigs ───────────────────────────────────────────────────────────

    /**
     * Fetch gigs from an artist's node and cache them.
     * Falls back to cached gigs on error.
     */
    suspend fun fetchGigsForArtist(artist: Artist): List<Gig> {
        return try {
            val nodeApi = NodeApiService.forNode(artist.nodeUrl)
            val response = nodeApi.getGigs()
            // Gig ids are stored exactly as the node sends them, with no artist prefix, unlike
            // track ids.
            val gigs = response.gigs.map { dto ->
                GigEntity(
                    id = dto.id,
                    artistId = artist.id,
                    title = dto.title,
                    venue = dto.venue,
                    city = dto.city,
                    date = dto.date,
                    ticketUrl = dto.ticketUrl,
                    price = dto.price,
                    description = dto.description
                )
            }
            db.gigDao().upsertAll(gigs)
            // The returned gigs are built from the same entities that were just upserted, so they
            // match the cache.
            gigs.map { it.toGig() }
        } catch (e: Exception) {
            Log.d(TAG, "fetchGigs for ${artist.name}: ${e.message} — using cached")
            // If this artist's gigs were never fetched successfully, the fallback returns an empty
            // list.
            db.gigDao().getByArtist(artist.id).map { it.toGig() }
        }
    }

    /**
     * Returns all gigs (across all artists) with their location as a Flow.
     */
    fun observeGigsWithLocation(): Flow<List<GigMapEntry>> =
        db.gigDao().observeAllWithLocation().map { rows ->
            rows.map { row -> GigMapEntry(
                gig = row.gig.toGig(),
                artistName = row.artistName,
                lat = row.lat,
                lng = row.lng
            )}
        }

    /** Fetch fresh gigs from all provided artists in parallel. */
    suspend fun refreshGigsForArtists(artists: List<Artist>) = coroutineScope {
        // Each fetch catches its own network failure, so one unreachable node does not cancel the
        // others. awaitAll returns one gig list per artist, in input order.
        artists.map { artist -> async { fetchGigsForArtist(artist) } }.awaitAll()
    }

    /**
     * Fetch tip configuration from the artist's node.
     */
    suspend fun fetchTipConfig(artist: Artist): TipConfig? {
        return try {
            val nodeApi = NodeApiService.forNode(artist.nodeUrl)
            // Returning null on any failure lets callers treat "node unreachable" and "no tip
            // config" the same way.
            nodeApi.getTipConfig()
        } catch (e: Exception) {
            Log.d(TAG, "fetchTipConfig for ${artist.name}: not available")
            null
        }
    }

    // ─── Combined: all tracks across all artists ─────────────────────────

    suspend fun getRecentTracks(limit: Int = 50): List<Track> =
        db.trackDao().getRecent(limit).map { it.toTrack() }

    suspend fun getCachedGigIds(artistId: String): List<String> =
        db.gigDao().getIdsByArtist(artistId)
}

/**
 * This file-private tag is shared by every log call in the repository.
 */
private const val TAG = "ArtistRepository"
