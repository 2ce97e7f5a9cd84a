package com.vellavik.app.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * Retrofit interface for direct Pi-node communication.
 */
interface NodeApiService {

    /** Artist identity of this node. */
    @GET("api/info")
    suspend fun getInfo(): NodeInfoResponse

    /** Tip configuration of this node. */
    @GET("api/tip")
    suspend fun getTipConfig(): TipConfig

    /** Tracks served by this node. */
    @GET("api/tracks")
    suspend fun getTracks(): PiTracksResponse

    /** Gigs known to this node. */
    @GET("api/gigs")
    suspend fun getGigs(): GigsResponse

    /** Health probe. */
    @GET("api/health")
    suspend fun health(): Map<String, Any>

    /**
     * Both clients are built once and shared by every service instance, so nodes share their
     * connection pools.
     */
    companion object {
        /** OkHttpClient for regular node requests — 6s timeouts, User-Agent and basic logging. */
        private val nodeClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("User-Agent", "VellaVik-Android/1.0")
                        .build()
                )
            }
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()

        /** OkHttpClient for quick health checks — short timeout. */
        private val healthClient = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("User-Agent", "VellaVik-Android/1.0")
                        .build()
                )
            }
            .build()

        /** Build a Retrofit instance pointing at a specific Pi node base URL. */
        fun forNode(baseUrl: String): NodeApiService {
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            // A new Retrofit is built on each call, but it reuses nodeClient with its 6s
            // timeouts.
            return Retrofit.Builder()
                .baseUrl(url)
                .client(nodeClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NodeApiService::class.java)
        }

        /** Build a short-timeout health-check-only instance. */
        fun healthCheckFor(baseUrl: String): NodeApiService {
            // Same trailing-slash rule as forNode. healthClient has a 4s timeout and no logging.
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            return Retrofit.Builder()
                .baseUrl(url)
                .client(healthClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NodeApiService::class.java)
        }
    }
}
