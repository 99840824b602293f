package dev.jocelyn.oneline.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp

/** A check mark — two round-capped strokes meeting at an elbow, drawn in a
 * square of [side]. The stroke width defaults to 16% of the side.
 */
@Composable
fun CheckMark(
    side: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    stroke: Dp = side * 0.16f,
) {
    Canvas(modifier.size(side)) {
        val w = size.width
        val h = size.height
        val s = stroke.toPx()
        // Both strokes share this point, so their round caps overlap into one seamless elbow.
        val elbow = Offset(w * 0.42f, h * 0.74f)
        // Ends sit 16% in, and a default round cap reaches 8% beyond them, so a 50dp mark's cap
        // stops 4dp from the edge.
        drawLine(color, Offset(w * 0.16f, h * 0.51f),
            elbow, s, StrokeCap.Round)
        drawLine(color, elbow, Offset(w * 0.84f, h * 0.25f),
            s, StrokeCap.Round)
    }
}
