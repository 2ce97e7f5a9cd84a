/*
 * Draws a filled and outlined circle of radiusKm around a fixed centre, re-projecting the centre
 * and edge on each draw so the pixel radius follows the zoom.
 */
package com.vellavik.app.ui.screens

import android.graphics.Canvas
import android.graphics.Paint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.abs

internal class RadiusCircleOverlay(
    private val centre: GeoPoint,
    private val radiusKm: Float,
) : Overlay() {
    private val fill = Paint().apply {
        color = 0x18AAAAAA
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val stroke = Paint().apply {
        color = 0x66AAAAAA
        strokeWidth = 1.5f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    override fun draw(
        canvas: Canvas,
        mapView: MapView,
        shadow: Boolean,
    ) {
        // Only the non-shadow pass paints.
        if (shadow) return
        val proj = mapView.projection
        val centrePx = proj.toPixels(centre, null)
        // Convert radiusKm to pixels using vertical edge.
        val edgePx = proj.toPixels(GeoPoint(centre.latitude + radiusKm / 111.0, centre.longitude), null)
        // 111 is taken as km per degree of latitude, so radiusKm 5 puts the edge about 0.045°
        // north; abs makes the pixel gap positive because north lies at smaller y.
        val radiusPx = abs(edgePx.y - centrePx.y).toFloat()
        canvas.drawCircle(centrePx.x.toFloat(), centrePx.y.toFloat(), radiusPx, fill)
        canvas.drawCircle(centrePx.x.toFloat(), centrePx.y.toFloat(), radiusPx, stroke)
    }
}
