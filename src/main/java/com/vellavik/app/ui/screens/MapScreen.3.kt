package com.vellavik.app.ui.screens

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.MapTheme
import com.vellavik.app.ui.theme.VellaVikOrange
import com.vellavik.app.ui.theme.VellaVikSurface

// ── Theme picker pill ─────────────────────────────────────────────────────────

@Composable
private fun ThemePickerPill(
    theme: MapTheme,
    onThemeChange: (MapTheme) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50.dp))
            .background(VellaVikSurface.copy(alpha = 0.92f))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemeSwatch(color = Color(0xFF111111), selected = theme == MapTheme.DARK,      onClick = { onThemeChange(MapTheme.DARK) })
        ThemeSwatch(color = Color(0xFFDDE0D8), selected = theme == MapTheme.LIGHT,     onClick = { onThemeChange(MapTheme.LIGHT) })
        ThemeSwatch(color = Color(0xFF4A90D9), selected = theme == MapTheme.COLOURFUL, onClick = { onThemeChange(MapTheme.COLOURFUL) })
    }
}

@Composable
private fun ThemeSwatch(color: Color, selected: Boolean, onClick: () -> Unit) {
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.2f else 1.0f,
        label = "swatch"
    )
    Box(
        modifier = Modifier
            .size(20.dp)
            .scale(scale)
            .border(
                width = 2.dp,
                color = if (selected) VellaVikOrange else Color.White.copy(alpha = 0.18f),
                shape = CircleShape,
            )
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick),
    )
}

// ── Crosshair ─────────────────────────────────────────────────────────────────

// Four lines from the bitmap edges towards the centre, leaving a small gap in the middle.
private fun makeCrosshair(res: Resources, density: Float): BitmapDrawable {
    // Rounds 40 dp to the nearest pixel, e.g. density 1.33 gives 53.2 + 0.5 = 53.7, so 53 px.
    val sizePx = (40 * density + 0.5f).toInt()
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The literal is above Int range, so it is a Long; toInt() keeps its 32 ARGB bits for Paint.
    val p = Paint().apply { color = 0xBBCCCCCC.toInt(); strokeWidth = 1f * density; isAntiAlias = true }
    // The gap applies on each side of the centre, so the hole is 10 dp wide. At density 2: 80 px
    // bitmap, centre 40, arms 0–35 and 45–80.
    val cx = sizePx / 2f; val cy = sizePx / 2f; val gap = 5f * density; val full = sizePx.toFloat()
    canvas.drawLine(0f, cy, cx - gap, cy, p); canvas.drawLine(cx + gap, cy, full, cy, p)
    canvas.drawLine(cx, 0f, cx, cy - gap, p); canvas.drawLine(cx, cy + gap, cx, full, p)
    return BitmapDrawable(res, bitmap)
}
