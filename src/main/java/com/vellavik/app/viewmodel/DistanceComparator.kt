/*
 * Orders artists by ascending distance, and any artist with a null distance sorts last as
 * Float.MAX_VALUE.
 */
package com.vellavik.app.viewmodel

import com.vellavik.app.data.model.Artist

internal class DistanceComparator : Comparator<Artist> {
    override fun compare(a: Artist, b: Artist): Int =
        compareValues(a.distance ?: Float.MAX_VALUE, b.distance ?: Float.MAX_VALUE)
}
