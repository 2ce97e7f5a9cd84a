package com.vellavik.app.dht

private const val TAG = "DhtClient"
private const val TIMEOUT_MS = 5_000L
/**
 * 64 KiB, that is 2^16 bytes.
 */
private const val MAX_PACKET = 65536
