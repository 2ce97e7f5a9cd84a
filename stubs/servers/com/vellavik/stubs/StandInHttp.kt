// Shared plumbing of the stand-in servers (registry, artist node): a JDK HttpServer on 127.0.0.1
// with JSON answers through Gson.
package com.vellavik.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * Binds a loopback server to a port the OS picks as soon as an instance is built; each request is
 * logged, handed to the subclass's handle, answered with a JSON 500 if that throws, and then
 * closed.
 */
abstract class StandInHttp {
    protected val gson = Gson()
    /** "METHOD /path" of every request, in order. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        createContext("/") { ex ->
            requests += "${ex.requestMethod} ${ex.requestURI.path}"
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, mapOf("error" to e.toString())) }
            } finally {
                ex.close()
            }
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    protected abstract fun handle(ex: HttpExchange)

    protected fun send(ex: HttpExchange, status: Int, body: Any?, type: String = "application/json") {
        val bytes = when (body) {
            null -> ByteArray(0)
            is ByteArray -> body
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    protected fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    protected fun bodyJson(ex: HttpExchange): JsonObject =
        gson.fromJson(ex.requestBody.readBytes().toString(Charsets.UTF_8), JsonObject::class.java) ?: JsonObject()

    protected fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
}
