package dev.jocelyn.oneline.slices.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/// The card content is designed at a nominal 932×1420 and scaled to fit the
/// padded area of whichever format is drawn.
private const val NOMINAL_W = 932
private const val NOMINAL_H = 1420
/**
 * This is the horizontal padding on each side, 148 in total. A 1080-wide format leaves 1080 − 148
 * = 932, which gives a horizontal scale of exactly 1.0.
 */
private const val PAD_H = 148 / 2
private const val MAX_SPINES = 40
private const val QUILT_CELL = 14
private const val QUILT_GAP = 4
private const val QUILT_NAME_W = 190
private const val QUILT_ROW = 24
private const val QUILT_ROW_GAP = 8

/// The factor that fits the nominal card inside the format, minus its padding.
fun contentScale(format: PlateFormat): Float =
    minOf((format.width - 2 * PAD_H).toFloat() / NOMINAL_W,
          (format.height - 2 * format.padV).toFloat() / NOMINAL_H)

private val Ground = Color(0xFFE6E1D8)
private val GroundYear = Color(0xFFC0674A)
private val PlateFace = Color(0xFFFFFFFF)
private val PlateFaceYear = Color(0xFFFAF7F1)
private val Edge = Color(0xFFC0674A)
private val EdgeYear = Color(0xFF8E4632)
private val Ink = Color(0xFF2B2723)
private val Muted = Color(0xFF8A8178)
private val Faint = Color(0xFFB6AD9F)
private val Hair = Color(0xFFE6DDD0)
private val Mark = Color(0xFFC0674A)
private val OnMark = Color(0xFFFAF7F1)

/// Spine colours, cycled by the spine's tone.
private val SpineTones = listOf(
    Color(0xFFC0674A), Color(0xFF8E4632), Color(0xFFD9A18C),
)

/// The quilt's empty cell.
private val QuiltEmpty = Color(0xFFEFE8DD)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlateCard(text: PlateText, format: PlateFormat = PlateFormat.STORY, modifier: Modifier = Modifier) {
    val year = text.plate == Plate.YEAR
    val period = when (text.plate) { Plate.YEAR -> 120; Plate.MONTH -> 104; Plate.DAY -> 92 }
    val hero = when (text.plate) { Plate.YEAR -> 74; Plate.MONTH -> 80; Plate.DAY -> 76 }
    val warm = text.warm
    // Under the overridden density, one dp of content is scale pixels, so every size below is given
    // in nominal units.
    val scale = contentScale(format)
    // A quilt takes room, so the vertical gaps tighten.
    val hasQuilt = text.quilt != null
    // Year plates bypass this for their rules and the gap after the hero, keeping fixed spacing
    // whether or not a quilt is shown.
    fun gap(roomy: Int, tight: Int): Int = if (hasQuilt) tight else roomy

    // requiredSize holds the card at the format's exact size, even when the parent's constraints
    // are smaller.
    Box(
        modifier.requiredSize(format.width.dp, format.height.dp)
            .background(if (warm) GroundYear else Ground)
            .padding(horizontal = PAD_H.dp, vertical = format.padV.dp),
    ) {
        // The plate: filled face with a 3dp edge.
        Box(
            Modifier.fillMaxSize()
                .background(if (warm) PlateFaceYear else PlateFace)
                .border(3.dp, if (warm) EdgeYear else Edge),
        ) {
            // The content is laid out at the nominal size and scaled to fit by
            // overriding the density.
            CompositionLocalProvider(LocalDensity provides Density(scale, fontScale = 1f)) {
                Column(
                    Modifier.fillMaxSize()
                        .padding(horizontal = 84.dp, vertical = gap(96, 64).dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    AppMark()
                    Spacer(Modifier.height(gap(40, 28).dp))
                    Label(text = text.eyebrow, size = 26, em = 0.24f, color = Muted)
                    Spacer(Modifier.height(16.dp))
                    // The line height is 1.05 × size, truncated. A year period at 120 gets 126.
                    Serif(text = text.period, size = period, line = period * 105 / 100)
                    Rule(
                        Edge,
                        top = if (year) 56 else gap(52, 32),
                        bottom = if (year) 56 else gap(52, 32),
                    )
                    // The line height is 1.2 × size, truncated. A year hero at 74 gets 88, since
                    // 88.8 is cut down.
                    Serif(text = text.hero, size = hero, line = (hero * 1.2f).toInt(), italic = true)
                    Spacer(Modifier.height(if (year) 48.dp else gap(44, 28).dp))
                    Serif(text = text.sub, size = 38, line = 57, color = Muted)
                    // The divider above the colophon, only when there is one.
                    if (text.habits != null || text.finishedLabel != null || text.finishedInline != null) Rule(
                        Hair,
                        top = if (year) 56 else gap(52, 32),
                        bottom = if (year) 48 else gap(44, 28),
                    )
                    text.habits?.let {
                        Label(text = it, size = 24, em = 0.20f, color = Faint)
                    }
                    text.finishedLabel?.let {
                        Spacer(Modifier.height(18.dp))
                        Label(text = it, size = 24, em = 0.20f, color = Faint)
                    }
                    // The inline quote, capped at 640 wide.
                    text.finishedInline?.let {
                        Spacer(Modifier.height(gap(34, 20).dp))
                        Serif(text = it, size = 42, line = 57, maxWidth = 640)
                    }
                    // One spine per entry, wrapped and centred; titles past the fortieth get no
                    // spine at all.
                    if (text.spines.isNotEmpty()) {
                        Spacer(Modifier.height(30.dp))
                        FlowRow(
                            modifier = Modifier.widthIn(max = 620.dp),
                            horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
                            verticalArrangement = Arrangement.spacedBy(9.dp),
                        ) { text.spines.take(MAX_SPINES).forEach { Spine(it) } }
                    }
                    // The weighted box pushes the footer to the bottom and holds the quilt.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                        // The quilt sits inside the weighted box, so the maxHeight it measures is
                        // whatever the sections above and the footer leave over.
                        text.quilt?.let { QuiltBlock(it) }
                    }
                    Label(text = "Onebit · studio.example/app", size = 26, em = 0.04f, color = Muted, caps = false)
                }
            }
        }
    }
}

/**
 * The sheet's live preview: [PlateCard] laid out at one pixel per dp, so the image in [layer] is
 * the format's own size (1080 wide), drawn into [layer] and shown scaled to fit the room left.
 */
@Composable
fun BoxWithConstraintsScope.PlateCardPreview(text: PlateText, layer: GraphicsLayer, format: PlateFormat) {
    val density = LocalDensity.current
    val scale = with(density) { minOf(maxWidth.toPx() / format.width, maxHeight.toPx() / format.height) }
    val shown = with(density) { DpSize((format.width * scale).toDp(), (format.height * scale).toDp()) }
    Box(Modifier.size(shown), contentAlignment = Alignment.Center) {
        CompositionLocalProvider(LocalDensity provides Density(1f, fontScale = 1f)) {
            Box(
                Modifier.requiredSize(format.width.dp, format.height.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    // The layer records the card unscaled; the preview draws that same recording.
                    .drawWithContent {
                        layer.record { this@drawWithContent.drawContent() }
                        drawLayer(layer)
                    },
            ) { PlateCard(text, format) }
        }
    }
}

@Composable
private fun Spine(spine: SpineSpec) {
    val body = Modifier.width(14.dp).height(spine.height.dp).clip(RoundedCornerShape(3.dp))
    // The remainder cycles through the three tones, so tone 4 picks the second colour. A negative
    // tone gives a negative remainder in Kotlin and fails the index.
    Box(body.background(SpineTones[spine.tone % SpineTones.size]))
}

/// One line per quilt row, trimmed to the rows that fit; the rest are counted
/// in a footnote.
@Composable
private fun QuiltBlock(quilt: Quilt) {
    // How many rows fit in the space left.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 28.dp), contentAlignment = Alignment.TopCenter) {
        // Each row's pitch is its 24 dp height plus the 8 dp gap, 32 in all. This holds only while
        // QuiltLine keeps its fixed QUILT_ROW height.
        val pitch = QUILT_ROW + QUILT_ROW_GAP
        // A block of n rows needs n × 32 − 8 dp, since there is no gap after the last row, so
        // adding one gap back before dividing counts whole rows exactly. With 200 dp left, (200 +
        // 8) / 32 = 6.5, so 6 rows fit.
        val fits = ((maxHeight.value + QUILT_ROW_GAP) / pitch).toInt()
        // Without room for a row and the footnote, draw nothing.
        if (fits < 2) return@BoxWithConstraints
        // When the rows overflow, one slot goes to the footnote. With 10 rows and 6 fitting, 5
        // rows are shown and 5 are counted as hidden.
        val shown = if (quilt.rows.size <= fits) quilt.rows else quilt.rows.take(fits - 1)
        val hidden = quilt.rows.size - shown.size
        Column(
            verticalArrangement = Arrangement.spacedBy(QUILT_ROW_GAP.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            shown.forEach { QuiltLine(it, quilt.length, quilt.upTo) }
            // hidden is above zero only when rows were trimmed, so the footnote never reads "and
            // zero more".
            if (hidden > 0) Text(
                text = "and ${spellOut(hidden)} more",
                modifier = Modifier.width(QUILT_NAME_W.dp),
                color = Muted,
                fontSize = 20.sp,
                fontStyle = FontStyle.Italic,
                fontFamily = FontFamily.Serif,
                lineHeight = 24.sp,
            )
        }
    }
}

@Composable
private fun QuiltLine(row: QuiltRow, length: Int, upTo: Int) {
    // The name is held to one line and ellipsised, so a long name cannot grow the row past its
    // fixed pitch.
    Row(Modifier.height(QUILT_ROW.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = row.name,
            modifier = Modifier.width(QUILT_NAME_W.dp),
            color = Ink,
            fontSize = 20.sp,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 24.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(QUILT_GAP.dp)) {
            // Days are numbered from 1, so upTo, finished and kept are compared against 1-based
            // day numbers.
            repeat(length) { index ->
                val day = index + 1
                val cell = Modifier.size(QUILT_CELL.dp).clip(RoundedCornerShape(3.dp))
                // Days past upTo are outlined; finished, kept and empty days are filled.
                val fill = when {
                    // The order of these branches decides precedence. A day past upTo is outlined
                    // even if it is listed as finished, and finished wins over kept.
                    day > upTo -> cell.border(1.5.dp, Hair, RoundedCornerShape(3.dp))
                    row.finished.contains(day) -> cell.background(Ink)
                    row.kept.contains(day) -> cell.background(Mark)
                    else -> cell.background(QuiltEmpty)
                }
                Box(fill)
            }
        }
    }
}

@Composable
internal fun AppMark(side: Dp = 64.dp) {
    Column(
        Modifier.size(side).clip(RoundedCornerShape(side / 4)).background(Mark),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(Modifier.size(side * 10 / 64).clip(CircleShape).background(OnMark))
        Spacer(Modifier.height(side / 8))
        Box(Modifier.width(side * 30 / 64).height(side * 3 / 64).background(OnMark))
    }
}

@Composable
private fun Rule(colour: Color, top: Int, bottom: Int) {
    Spacer(Modifier.height(top.dp))
    Box(Modifier.width(120.dp).height(1.dp).background(colour))
    Spacer(Modifier.height(bottom.dp))
}

@Composable
private fun Serif(
    text: String,
    size: Int,
    line: Int,
    color: Color = Ink,
    italic: Boolean = false,
    maxWidth: Int? = null,
) {
    // With a cap, the text only grows to its own width up to that cap. Without one, it fills the
    // row so the centring spans the full column.
    val here = if (maxWidth != null) Modifier.widthIn(max = maxWidth.dp) else Modifier.fillMaxWidth()
    Text(
        text = text,
        modifier = here,
        color = color,
        fontSize = size.sp,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontFamily = FontFamily.Serif,
        lineHeight = line.sp,
        textAlign = TextAlign.Center,
    )
}

/// Centred labels, upper-cased unless caps is false, tracked `size × em`.
@Composable
private fun Label(text: String, size: Int, em: Float, color: Color, caps: Boolean = true) {
    // The tracking scales with size. A 26 sp eyebrow at 0.24 em is spaced 6.24 sp.
    Text(
        text = if (caps) text.uppercase() else text,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        fontSize = size.sp,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (size * em).sp,
        textAlign = TextAlign.Center,
    )
}
