/*
 * Describes one gig; only the ticket link, price and description may be null.
 */
package com.vellavik.app.network

data class GigInfo(
    val id: String,
    val title: String,
    val venue: String,
    val city: String,
    val date: String,
    val ticketUrl: String?,
    val price: String?,
    val description: String?,
)
