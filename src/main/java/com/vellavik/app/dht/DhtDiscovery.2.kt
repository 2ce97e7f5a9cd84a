package com.vellavik.app.dht

import java.security.MessageDigest
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/*
 * Geohash helpers for DHT-based discovery.
 *
 * A location is turned into a geohash of suitable precision, and the SHA-1 of
 * "vellavik:geo:<geohash>" serves as the DHT infohash for that cell.
 */

private const val TAG = "DhtDiscovery"
private const val PREF_NODES = "dht_nodes"
private const val GEOHASH_CHARS = "0123456789bcdefghjkmnpqrstuvwxyz"

/** Encodes a coordinate as a geohash of [precision] characters. */
fun encodeGeohash(lat: Double, lng: Double, precision: Int = 5): String {
    val sb = StringBuilder()
    var minLat = -90.0
    var maxLat = 90.0
    var minLng = -180.0
    var maxLng = 180.0
    // Bits alternate between longitude and latitude, starting with longitude
    var isLng = true
    var bits = 0
    var bit = 0
    // A precision of zero or less yields an empty string.
    while (sb.length < precision) {
        if (isLng) {
            val mid = (minLng + maxLng) / 2
            // A coordinate exactly on the midpoint goes to the upper half.
            if (lng >= mid) {
                // The first of each five bits is the most significant, so after five halvings bits
                // is 0..31 and indexes the 32-character alphabet.
                bits = bits or (1 shl (4 - bit))
                minLng = mid
            } else {
                maxLng = mid
            }
        } else {
            val mid = (minLat + maxLat) / 2
            if (lat >= mid) {
                bits = bits or (1 shl (4 - bit))
                minLat = mid
            } else {
                maxLat = mid
            }
        }
        isLng = !isLng
        bit++
        if (bit == 5) {
            sb.append(GEOHASH_CHARS[bits])
            bits = 0
            bit = 0
        }
    }
    return sb.toString()
}

/** Decodes a geohash to the (lat, lng) center of its cell. */
fun decodeGeohash(geohash: String): Pair<Double, Double> {
    var minLat = -90.0
    var maxLat = 90.0
    var minLng = -180.0
    var maxLng = 180.0
    var isLng = true
    for (c in geohash) {
        val idx = GEOHASH_CHARS.indexOf(c)
        for (bit in 4 downTo 0) {
            val b = (idx shr bit) and 1
            if (isLng) {
                val mid = (minLng + maxLng) / 2
                if (b == 1) minLng = mid else maxLng = mid
            } else {
                val mid = (minLat + maxLat) / 2
                if (b == 1) minLat = mid else maxLat = mid
            }
            isLng = !isLng
        }
    }
    // The result is the middle of the remaining bounds. An empty geohash gives (0.0, 0.0).
    return Pair((minLat + maxLat) / 2, (minLng + maxLng) / 2)
}

/** Returns the distinct cells surrounding [geohash] at the same precision. */
fun geohashNeighbors(geohash: String): List<String> {
    val len = geohash.length
    val totalBits = len * 5
    // Longitude gets the extra bit when the total is odd
    val lngBits = (totalBits + 1) / 2
    // Precision 5 has 25 bits: 12 latitude bits and 13 longitude bits, so latStep = 180 / 4096 ≈
    // 0.044° and lngStep = 360 / 8192 ≈ 0.044°.
    val latStep = 180.0 / (1L shl (totalBits / 2))
    val lngStep = 360.0 / (1L shl lngBits)
    val (lat, lng) = decodeGeohash(geohash)
    // Offsets run N, NE, E, SE, S, SW, W, NW. Latitude is clamped, so near a pole several offsets
    // can fall into one cell, and the result can hold fewer than eight cells.
    return listOf(
        latStep to 0.0,
        latStep to lngStep,
        0.0 to lngStep,
        -latStep to lngStep,
        -latStep to 0.0,
        -latStep to -lngStep,
        0.0 to -lngStep,
        latStep to -lngStep,
    ).map { (dLat, dLng) ->
        val nLat = (lat + dLat).coerceIn(-89.9, 89.9)
        // Longitude wraps across ±180 so cells on the other side of the antimeridian are still
        // found.
        var nLng = dLng + lng
        if (nLng > 180.0) {
            nLng -= 360.0
        } else if (nLng < -180.0) {
            nLng += 360.0
        }
        encodeGeohash(nLat, nLng, len)
    }.distinct().filter { it != geohash }
}

/** SHA-1 of "vellavik:geo:<geohash>", used as the DHT infohash for a cell. */
fun geohashInfohash(geohash: String): ByteArray {
    val key = "vellavik:geo:$geohash"
    // The 20-byte digest matches the length of a node ID.
    return MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
}

/** Great-circle distance in kilometres. */
fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    // 6371 km is the mean Earth radius.
    return (2 * 6371.0 * asin(sqrt(a))).toFloat()
}

/** Picks a geohash precision whose cells roughly cover [radiusKm]. */
fun geohashPrecisionForRadius(radiusKm: Float): Int = when {
    // A smaller radius gives a longer hash and smaller cells. Radii over 1300 km get a single
    // character.
    radiusKm <= 5f -> 5
    radiusKm <= 40f -> 4
    radiusKm <= 160f -> 3
    radiusKm <= 1300f -> 2
    else -> 1
}
