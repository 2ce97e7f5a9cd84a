/*
 * Lists four possible origins of an artist record; Artist defaults to REGISTRY.
 */
package com.vellavik.app.data.model

enum class DiscoverySource { DHT, REGISTRY, CACHE, BOOKMARK }
