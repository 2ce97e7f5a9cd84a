/*
 * Stores gigs in a Room table and turns its rows back into the Gig model.
 */
package com.vellavik.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.vellavik.app.data.model.Gig

/**
 * Each gig points to its artist through artistId; seenAt defaults to the time the row object is
 * built.
 */
@Entity(tableName = "gigs")
data class GigEntity(
    @PrimaryKey val id: String,
    val artistId: String,
    val title: String,
    val venue: String,
    val city: String,
    val date: String,
    val ticketUrl: String?,
    val price: String?,
    val description: String?,
    val seenAt: Long = System.currentTimeMillis()
)

/**
 * seenAt is not carried into the Gig built here.
 */
fun GigEntity.toGig() = Gig(
    id          = id,
    artistId    = artistId,
    title       = title,
    venue       = venue,
    city        = city,
    date        = date,
    ticketUrl   = ticketUrl,
    price       = price,
    description = description
)
