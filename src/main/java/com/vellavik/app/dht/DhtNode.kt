package com.vellavik.app.dht

import java.net.InetAddress

/**
 * A single DHT node entry in the routing table.
 */
data class DhtNode(
    val id: ByteArray,           // 20-byte node ID
    val address: InetAddress,
    val port: Int,
) {
    /** Compact 6-byte representation: 4 bytes IP + 2 bytes port */
    fun getCompactAddress(): ByteArray {
        val ipBytes = address.address
        val compact = ByteArray(6)
        System.arraycopy(ipBytes, 0, compact, 0, 4)
        // The port is written big-endian, and only its low 16 bits are kept.
        compact[4] = (port shr 8).toByte()
        compact[5] = port.toByte()
        return compact
    }

    /**
     * Only the ID counts, so the same ID at another address or port is the same node.
     */
    override fun equals(other: Any?): Boolean = other is DhtNode && id.contentEquals(other.id)
    override fun hashCode() = id.contentHashCode()
    override fun toString() = "${address.hostAddress}:$port (${id.toHex()})"
}

/** Lowercase hex string of the bytes. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Parse compact node info string: concatenated 26-byte entries
 * (20 byte node id + 6 byte compact address).
 */
fun parseCompactNodeInfo(bytes: ByteArray): List<DhtNode> {
    val nodes = mutableListOf<DhtNode>()
    var offset = 0
    // A trailing part shorter than 26 bytes is ignored, and empty input gives an empty list.
    while (offset + 26 <= bytes.size) {
        val id = bytes.copyOfRange(offset, offset + 20)
        offset += 20
        val ip = bytes.copyOfRange(offset, offset + 4)
        offset += 4
        val addr = InetAddress.getByAddress(ip)
        // Masking with 0xFF undoes byte sign extension. For example, 0x1A and 0xE1 give port 6881.
        val port = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
        offset += 2
        nodes.add(DhtNode(id, addr, port))
    }
    return nodes
}

/** Parse compact peer list: concatenated 6-byte entries. */
fun parseCompactPeers(list: List<ByteArray>): List<Pair<InetAddress, Int>> {
    return list.mapNotNull { entry ->
        if (entry.size < 6) return@mapNotNull null
        val addr = InetAddress.getByAddress(entry.copyOfRange(0, 4))
        val port = ((entry[4].toInt() and 0xFF) shl 8) or (entry[5].toInt() and 0xFF)
        addr to port
    }
}

/** Parse compact IPv6 node info: concatenated 38-byte entries (20 id + 16 ip + 2 port). */
fun parseCompactNodeInfo6(bytes: ByteArray): List<DhtNode> {
    val nodes = mutableListOf<DhtNode>()
    var offset = 0
    // This has the same layout with a 16-byte address, and a trailing part under 38 bytes is
    // ignored.
    while (offset + 38 <= bytes.size) {
        val id = bytes.copyOfRange(offset, offset + 20)
        offset += 20
        val ip = bytes.copyOfRange(offset, offset + 16)
        offset += 16
        val addr = InetAddress.getByAddress(ip)
        val port = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
        offset += 2
        nodes.add(DhtNode(id, addr, port))
    }
    return nodes
}
