package com.vellavik.app.network

/** A node's tip settings: amounts in minor units, their currency, and the page that takes a tip. */
data class TipConfig(
    val amounts: List<Int>,
    val currency: String,
    val url: String,
)
