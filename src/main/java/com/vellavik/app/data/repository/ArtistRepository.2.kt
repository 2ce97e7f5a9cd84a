package com.vellavik.app.data.repository

/**
 * Log tag. It is private, so each file can keep its own TAG.
 */
private const val TAG = "ArtistRepository"
