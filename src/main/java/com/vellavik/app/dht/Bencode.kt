/*
 * Converts between Kotlin values and bencode bytes. encode recurses through the value, writing
 * integers, length-prefixed strings, lists and key-sorted dictionaries. decode advances a
 * one-element IntArray cursor shared by every recursive call and returns Long, ByteArray, List or
 * Map values. Strings therefore come back as ByteArray, not String.
 */
package com.vellavik.app.dht

import java.io.ByteArrayOutputStream

/**
 * Minimal bencode encoder/decoder.
 */
object Bencode {
    fun encode(value: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        encode(value, out)
        return out.toByteArray()
    }

    /**
     * Values of any other type, null included, add no bytes, so a null inside a list simply
     * vanishes from the output.
     */
    private fun encode(value: Any?, out: ByteArrayOutputStream) {
        when (value) {
            is Int -> out.write("i${value}e".toByteArray(Charsets.UTF_8))
            is Long -> out.write("i${value}e".toByteArray(Charsets.UTF_8))
            is String -> {
                // ISO_8859_1 gives one byte per char up to U+00FF, so the prefix counts bytes,
                // e.g. "spam" becomes 4:spam.
                val bytes = value.toByteArray(Charsets.ISO_8859_1)
                out.write("${bytes.size}:".toByteArray(Charsets.UTF_8))
                out.write(bytes)
            }
            is ByteArray -> {
                out.write("${value.size}:".toByteArray(Charsets.UTF_8))
                out.write(value)
            }
            is List<*> -> {
                out.write('l'.code)
                value.forEach { encode(it, out) }
                out.write('e'.code)
            }
            is Map<*, *> -> {
                out.write('d'.code)
                // Keys go out in the order of their string form, which for Latin-1 keys matches
                // raw byte order.
                for (entry in value.entries.sortedBy { it.key.toString() }) {
                    encode(entry.key.toString(), out)
                    encode(entry.value, out)
                }
                out.write('e'.code)
            }
            else -> {}
        }
    }

    fun decode(data: ByteArray): Any? {
        return try {
            decode(data, intArrayOf(0))
        } catch (e: StackOverflowError) {
            throw IllegalArgumentException("bencode nesting too deep")
        }
    }

    private fun decode(data: ByteArray, pos: IntArray): Any? {
        if (pos[0] >= data.size) return null
        val c = data[pos[0]].toInt().toChar()
        return when {
            c == 'i' -> {
                pos[0]++
                val end = indexOf(data, 'e'.code.toByte(), pos[0])
                require(end >= 0) { "unterminated bencode integer" }
                // For i42e this parses 42 and leaves the cursor after the e; empty or non-numeric
                // digits throw NumberFormatException.
                val num = String(data, pos[0], end - pos[0], Charsets.UTF_8).toLong()
                pos[0] = end + 1
                num
            }
            c == 'l' -> {
                pos[0]++
                val list = mutableListOf<Any?>()
                while (pos[0] < data.size && data[pos[0]].toInt().toChar() != 'e') {
                    val start = pos[0]
                    list.add(decode(data, pos))
                    // A malformed element returns null without moving the cursor; this check turns
                    // that into an error instead of an endless loop.
                    require(pos[0] > start) { "malformed bencode list element" }
                }
                pos[0]++
                list
            }
            c == 'd' -> {
                pos[0]++
                val map = mutableMapOf<String, Any?>()
                while (pos[0] < data.size && data[pos[0]].toInt().toChar() != 'e') {
                    val start = pos[0]
                    val key = decodeString(data, pos)
                    val value = decode(data, pos)
                    require(pos[0] > start) { "malformed bencode dictionary entry" }
                    // An entry whose key fails to parse is dropped, and a repeated key keeps its
                    // last value.
                    if (key != null) map[key] = value
                }
                pos[0]++
                map
            }
            else -> decodeString(data, pos)?.toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun decodeString(data: ByteArray, pos: IntArray): String? {
        val colon = indexOf(data, ':'.code.toByte(), pos[0])
        if (colon < 0) return null
        val lenStr = String(data, pos[0], colon - pos[0], Charsets.UTF_8)
        val len = lenStr.toIntOrNull() ?: return null
        // Lengths that would read past the data are rejected; on every failure the cursor stays
        // where it was, so for 4:spam at 0 it only moves, to 6, on success.
        if (len < 0 || len > data.size - (colon + 1)) return null
        pos[0] = colon + 1
        val str = String(data, pos[0], len, Charsets.ISO_8859_1)
        pos[0] += len
        return str
    }

    private fun indexOf(data: ByteArray, b: Byte, from: Int): Int {
        for (i in from until data.size) if (data[i] == b) return i
        return -1
    }
}
