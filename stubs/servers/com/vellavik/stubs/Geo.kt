// Geometry for the stand-ins, written apart from the app's so that the app's own is checked
// against it: geohash cells and great-circle distance.
package com.vellavik.stubs

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Encodes and decodes geohash cells, taking a longitude bit first and packing five bits into each
 * base-32 character. decode gives the centre of the cell. km is the haversine distance on a sphere
 * of radius 6371 km.
 */
object Geo {
    private const val ALPHABET = "0123456789bcdefghjkmnpqrstuvwxyz"

    fun encode(lat: Double, lng: Double, precision: Int): String {
        val lo = doubleArrayOf(-90.0, -180.0)
        val hi = doubleArrayOf(90.0, 180.0)
        val value = doubleArrayOf(lat, lng)
        val out = StringBuilder()
        var bitIndex = 0
        var ch = 0
        while (out.length < precision) {
            val axis = if (bitIndex % 2 == 0) 1 else 0 // longitude first
            val mid = (lo[axis] + hi[axis]) / 2
            ch = ch shl 1
            if (value[axis] >= mid) { ch = ch or 1; lo[axis] = mid } else hi[axis] = mid
            bitIndex++
            if (bitIndex % 5 == 0) { out.append(ALPHABET[ch]); ch = 0 }
        }
        return out.toString()
    }

    fun decode(hash: String): Pair<Double, Double> {
        val lo = doubleArrayOf(-90.0, -180.0)
        val hi = doubleArrayOf(90.0, 180.0)
        var bitIndex = 0
        for (c in hash) {
            val v = ALPHABET.indexOf(c)
            for (b in 4 downTo 0) {
                val axis = if (bitIndex % 2 == 0) 1 else 0
                val mid = (lo[axis] + hi[axis]) / 2
                if ((v shr b) and 1 == 1) lo[axis] = mid else hi[axis] = mid
                bitIndex++
            }
        }
        return (lo[0] + hi[0]) / 2 to (lo[1] + hi[1]) / 2
    }

    fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val h = sin((p2 - p1) / 2).pow(2) + cos(p1) * cos(p2) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }
}
