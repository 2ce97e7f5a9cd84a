/*
 * Declares the registry's HTTP endpoints as suspend functions that Retrofit turns into calls, with
 * Gson mapping JSON bodies to and from the network data classes. The companion builds the
 * implementation: it reads the base URL from a system property on every call, normalises it, and
 * reuses one cached service while that URL stays the same. Every service it builds shares a single
 * OkHttp client, so all endpoints get the same timeouts and logging. Callers need no setup beyond
 * calling getInstance.
 */
package com.vellavik.app.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * Retrofit interface for the central registry: nearby search, catalog, delta sync, play reports,
 * releases and the subscription calls.
 */
interface RegistryApiService {

    /**
     * The radius is sent in whole kilometres under the query name radius.
     */
    @GET("api/artists/near")
    suspend fun getNearbyArtists(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius") radiusKm: Int,
    ): NearArtistsResponse

    @GET("api/artists/{id}/tracks")
    suspend fun getTrackCatalog(@Path("id") artistId: String): PiTracksResponse

    /**
     * Asks for changes since the given millisecond timestamp around a position, capped at limit
     * entries.
     */
    @GET("api/sync/delta")
    suspend fun getDelta(
        @Query("since") sinceMs: Long,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("limit") limit: Int,
    ): DeltaResponse

    @GET("api/releases/latest")
    suspend fun getLatestRelease(): ReleaseInfo

    /**
     * Returns Unit, so only the HTTP outcome matters; for a suspend Retrofit call a non-2xx status
     * surfaces as an exception.
     */
    @POST("api/plays")
    suspend fun reportPlay(@Body request: PlayEventRequest)

    @POST("api/subscription/checkout")
    suspend fun checkout(@Body request: CheckoutRequest): CheckoutResponse

    /**
     * The Authorization value is sent exactly as given, so callers include any scheme prefix
     * themselves; the same holds for the refresh and poll calls below.
     */
    @GET("api/subscription/token")
    suspend fun getListenerToken(@Header("Authorization") auth: String): ListenerTokenResponse

    @POST("api/subscription/token/refresh")
    suspend fun refreshListenerToken(@Header("Authorization") auth: String): ListenerTokenResponse

    @POST("api/subscription/reattach")
    suspend fun requestReattach(@Body request: ReattachRequest): ReattachResponse

    @GET("api/subscription/reattach/poll")
    suspend fun pollReattach(@Header("Authorization") auth: String): ReattachPollResponse

    companion object {
        /** The registry's base URL; the system property vellavik.registry.url points a run elsewhere. */
        fun baseUrl(): String =
            System.getProperty("vellavik.registry.url", "https://musicserver.example/").let {
                // Retrofit rejects a base URL without a trailing slash, so one is appended when
                // missing, and a value that already ends in a slash is kept as is.
                if (it.endsWith("/")) it else "$it/"
            }

        /**
         * One client serves every service built below, so connection pool, the 10 s connect and 15
         * s read timeouts and BASIC logging of request and response lines are shared.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()

        /**
         * Holds the service together with the URL it was built for; volatile so a service
         * published on one thread is seen on others.
         */
        @Volatile private var instance: Pair<String, RegistryApiService>? = null

        /** One service per base URL; a changed setting builds a new one. */
        fun getInstance(): RegistryApiService {
            // The property is read on every call, so a change made between calls takes effect on
            // the next one.
            val url = baseUrl()
            // The cached service is returned only when its URL equals the current one.
            instance?.let { (cachedUrl, api) -> if (cachedUrl == url) return api }
            // Otherwise a new service is built for the current URL and replaces the cached pair.
            return Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RegistryApiService::class.java)
                .also { instance = url to it }
        }
    }
}
