package com.vellavik.app.ui.screens

import android.os.Handler
import android.view.MotionEvent
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// Pass-through overlay that fires its callback after ~1s if the finger hasn't travelled more than 20px, and returns false so the MapView
// continues to pan, zoom and project normally.
internal class MapLongPressOverlay(
    private val longPressHandler: Handler,
    private val onCentreRef: MutableState<(Double, Double) -> Unit>,
) : Overlay() {
    private var downX = 0f
    private var downY = 0f

    override fun onTouchEvent(
        event: MotionEvent,
        mapView: MapView,
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // Clears any earlier pending fire, and anything else posted on this handler, so
                // only one callback is ever waiting.
                longPressHandler.removeCallbacksAndMessages(null)
                val geo = mapView.projection.fromPixels(event.x.toInt(), event.y.toInt())
                // The position is fixed at touch-down, but the callback is read from onCentreRef
                // when it fires, so the latest one runs.
                longPressHandler.postDelayed({ onCentreRef.value.invoke(geo.latitude, geo.longitude) }, 1000)
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // 400 is 20px squared, which avoids a square root.
                if (dx * dx + dy * dy > 400f) {
                    longPressHandler.removeCallbacksAndMessages(null)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                longPressHandler.removeCallbacksAndMessages(null)
            }
        }
        return false // Never consume. Map drag, zoom and fling continue unaffected.
    }
}
