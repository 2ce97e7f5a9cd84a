// Launches the stand-in DHT (stubs/dht/dht-stand-in.mjs: real bittorrent-dht nodes on 127.0.0.1)
// and waits until it has announced the given artist nodes; port is its bootstrap node's UDP port.
package com.vellavik.stubs

import java.io.File
import java.util.concurrent.TimeUnit

class DhtStandIn(announce: List<Triple<Double, Double, Int>>) {
    private val process: Process = ProcessBuilder(
        listOf("node", File("stubs/dht/dht-stand-in.mjs").absolutePath, "0") +
            announce.map { (lat, lng, port) -> "$lat,$lng,$port" }
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    val port: Int

    init {
        val reader = process.inputStream.bufferedReader()
        val line = CompletableLine(reader).get(30, TimeUnit.SECONDS)
        port = line?.removePrefix("ready ")?.trim()?.toIntOrNull()
            ?: run { stop(); error("DHT stand-in did not start: $line") }
    }

    fun stop() {
        process.outputStream.close()
        process.destroy()
    }

    private class CompletableLine(reader: java.io.BufferedReader) {
        private val future = java.util.concurrent.CompletableFuture<String?>()
        init { Thread { future.complete(runCatching { reader.readLine() }.getOrNull()) }.apply { isDaemon = true }.start() }
        fun get(timeout: Long, unit: TimeUnit): String? = runCatching { future.get(timeout, unit) }.getOrNull()
    }
}
