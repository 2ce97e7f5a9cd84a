package com.vellavik.app.viewmodel

/**
 * Lists the two map display modes, NODES and GIGS.
 */
enum class MapMode { NODES, GIGS }
