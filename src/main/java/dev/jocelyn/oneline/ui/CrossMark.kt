/*
 * Draws an X as two crossing diagonal strokes with round caps, sized to a square of the given
 * side.
 */
package dev.jocelyn.oneline.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp

/**
 * A small X glyph drawn to [side].
 */
@Composable
internal fun CrossMark(
    side: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    stroke: Dp = side * 0.16f,
) {
    Canvas(modifier.size(side)) {
        val w = size.width
        val h = size.height
        // Stroke defaults to 16% of side, so a 24dp mark gets a 3.84dp line, turned into pixels at
        // the canvas density.
        val strokePx = stroke.toPx()
        // Fraction of each side left blank around the cross.
        val inset = 0.28f
        // Top-left to bottom-right; on a 100px canvas it spans 28px to 72px on both axes.
        drawLine(
            color = color,
            start = Offset(w * inset, h * inset),
            end = Offset((1 - inset) * w, (1 - inset) * h),
            strokeWidth = strokePx,
            cap = StrokeCap.Round,
        )
        // Mirror of the first stroke, running top-right to bottom-left.
        drawLine(
            color = color,
            start = Offset((1 - inset) * w, h * inset),
            end = Offset(w * inset, (1 - inset) * h),
            strokeWidth = strokePx,
            cap = StrokeCap.Round,
        )
    }
}
