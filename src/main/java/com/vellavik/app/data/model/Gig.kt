/*
 * Describes one artist's event, linked by artistId, with date and price kept as plain text.
 */
package com.vellavik.app.data.model

data class Gig(
    val id: String,
    val artistId: String,
    val title: String,
    val venue: String,
    val city: String,
    val date: String,
    val ticketUrl: String? = null,
    val price: String? = null,
    val description: String? = null
)
