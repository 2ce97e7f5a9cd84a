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
