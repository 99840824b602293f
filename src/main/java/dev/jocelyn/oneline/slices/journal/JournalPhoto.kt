package dev.jocelyn.oneline.slices.journal

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter

// Tallest 4:5 (portrait) and widest 3:2 (landscape) a photo gets clamped to.
private const val TALLEST = 0.80f
private const val WIDEST = 1.5f

/** A photo shown at its own aspect ratio, clamped to a sane range, cropped and clipped to
 *  rounded [corner]s. The ratio comes from the loaded image's intrinsic size and is 1 until
 *  the image has loaded. Optionally [onClick]able. */
@Composable
fun JournalPhoto(
    model: Any?,
    contentDescription: String,
    corner: Dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val painter = rememberAsyncImagePainter(model = model)
    val painterState = painter.state
    // Width over height, clamped: a 4000×3000 photo gives 1.33, while a 1000×4000 photo gives 0.25
    // and is clamped to 0.8. A zero or unknown (NaN) size fails the > 0 checks, so the box stays
    // square instead of dividing by zero.
    val ratio = (painterState as? AsyncImagePainter.State.Success)
        ?.painter?.intrinsicSize
        ?.takeIf { it.height > 0f && it.width > 0f }
        ?.let { (it.width / it.height).coerceIn(TALLEST, WIDEST) }
        ?: 1f
    // Crop fills the clamped box and trims photos wider than 3:2 or taller than 4:5. The clip
    // comes before clickable, so the press indication is rounded too.
    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .clip(RoundedCornerShape(corner))
            .then(
                if (onClick != null) Modifier.clickable(onClick = remember(onClick) { { onClick() } })
                else Modifier
            ),
        contentScale = ContentScale.Crop,
    )
}
