package com.vellavik.app.data.db.entities

import com.vellavik.app.data.model.Gig

/**
 * seenAt is not carried over into the Gig.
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
