/*
 * Draws three fixed-size year-review posters and a pager that shows them: a cover with one ray per
 * day, rings of habit ticks, and shelves of book spines. Each card lays itself out at 1080×1920.
 * Each card mixes dp paddings with raw pixel Canvas coordinates, and these line up only because
 * YearReviewPages renders every card under a density of 1 and a font scale of 1. YearCardFace
 * picks the composable for a YearCard. YearReviewPages scales that card to fit its constraints,
 * records it into the graphics layer for that page index, then draws that layer. Ray lengths and
 * spine heights come from jitter, which depends only on its inputs, so a card redraws the same way
 * each time.
 */
package dev.jocelyn.oneline.slices.share

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/**
 * The three year-review cards, each a fixed [W]×[H] poster regardless of content.
 */

private const val W = 1080
private const val H = 1920
/**
 * Side margin shared by labels, text columns and footers; on the books card it also leaves a
 * usable spine width of 1080 − 2×88 = 904.
 */
private const val PAD = 88

// palette
private val Ground = Color(0xFF2B2723)
private val GlowCover = Color(0xFF4A2E24) // cover warmth behind the sun
private val GlowHabits = Color(0xFF3A2E28) // wash behind the habit rings and the shelves
private val Cream = Color(0xFFFAF7F1)
private val Soft = Color(0xFFCFC6BA)
private val Written = Color(0xFFE07A55) // a written day's ray
private val Run = Color(0xFFF6D2B2) // the run
private val Unlit = Color(0x29FAF7F1) // an unwritten day's hairline

// habits: one accent colour per habit
private val HabitColours = listOf(
    Color(0xFFE07A55),
    Color(0xFFE0A458),
    Color(0xFF9DB083),
)

// book spines: each carries the ink that reads on it.
private val SpineFills = listOf(
    Color(0xFFE07A55) to Ground,
    Color(0xFFE0A458) to Ground,
    Color(0xFF9DB083) to Ground,
    Color(0xFFF6D2B2) to Ground,
    Color(0xFF8E4632) to Cream,
    Color(0xFF5F6B4E) to Cream,
)

private val Serif = FontFamily.Serif
private val Sans = FontFamily.SansSerif

/** A year with this few written days counts as quiet. */
private fun isQuiet(cover: YearCover): Boolean = cover.daysWritten <= QUIET_DAYS

/** Deterministic pseudo-random value in [0, bound) for [seed]. */
fun jitter(seed: Int, bound: Int): Int = ((((seed + 1L) * 2654435761L) ushr 9) % bound).toInt()

/** The cover: a ray per day. */
@Composable
fun YearCoverCard(cover: YearCover) {
    // Quietness is read from text.quiet here. It both turns off run rays and switches written days
    // to the three-layer glow.
    val text = yearCoverText(cover)
    val quiet = text.quiet
    // The gradient centre (540, 800) is in pixels and matches the ray centre drawn below, which
    // lines up only because the pager renders at density 1.
    Box(
        Modifier
            .requiredSize(W.dp, H.dp)
            .background(
                Brush.radialGradient(
                    colors = listOf(GlowCover, Ground),
                    center = Offset(W / 2f, 800f),
                    radius = 600f,
                ),
            ),
    ) {
        Label("My year in one line", Modifier.padding(start = PAD.dp, top = 96.dp))

        Canvas(Modifier.fillMaxSize()) {
            // Each of the n days gets one ray at d·360/n degrees, clockwise from straight up. With
            // 365 days, day 91 sits at 89.75°, about three o'clock. When n is 0 the loop draws
            // nothing.
            val n = cover.daysInYear
            val centre = Offset(size.width / 2, 800f)
            for (d in 0 until n) {
                val written = d in cover.written
                // Run highlighting is off in a quiet year, so there every written day takes the
                // glow branch instead.
                val inRun = d in cover.run && !quiet
                val degrees = d * 360f / n
                // Branch order matters. A run day draws as a 272-long run ray even if it is also
                // written. A plain written day gets a length of 116 to 256 from jitter on its
                // index, so the same day always gets the same length.
                when {
                    quiet && written -> {
                        // A quiet year: each written day glows in three layers.
                        ray(centre, degrees, 300f, 30f, Written.copy(alpha = 0.22f))
                        ray(centre, degrees, 300f, 16f, Written.copy(alpha = 0.40f))
                        ray(centre, degrees, 300f, 8f, Run)
                    }
                    inRun -> ray(centre, degrees, 272f, 4f, Run)
                    written -> ray(centre, degrees, 116f + jitter(d, 141), 4f, Written)
                    else -> ray(centre, degrees, 20f, 4f, Unlit)
                }
            }
        }

        // A top padding of 710 places the 128sp year line from 710 to 838. That puts it around the
        // ray centre at y 800 and inside the 216 radius where rays begin.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 800.dp - 90.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = cover.year.toString(),
                color = Cream,
                fontSize = 128.sp,
                fontFamily = Serif,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 128.sp,
            )
            if (!quiet) {
                Text(
                    text = "a ray for every day",
                    color = Soft,
                    fontSize = 34.sp,
                    fontStyle = FontStyle.Italic,
                    fontFamily = Serif,
                )
            }
        }

        // Pinned to the bottom, so a long headline grows upward toward the rays rather than off
        // the card.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = PAD.dp, end = PAD.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = text.headline,
                color = Cream,
                fontSize = 64.sp,
                fontFamily = Serif,
                lineHeight = 77.sp,
            )
            // When there is no secondary line, the footer follows the headline directly.
            text.secondary?.let {
                if (quiet) {
                    // In a quiet year the line stands alone, without the run bar.
                    Text(
                        text = it,
                        color = Soft,
                        fontSize = 38.sp,
                        fontStyle = FontStyle.Italic,
                        fontFamily = Serif,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A short bar in the run colour ties the secondary line to the run rays
                        // above.
                        Box(
                            Modifier
                                .size(width = 44.dp, height = 6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Run),
                        )
                        Spacer(Modifier.width(20.dp))
                        Text(text = it, color = Soft, fontSize = 32.sp, fontFamily = Sans)
                    }
                }
            }
            // Only the cover's footer carries the hairline rule.
            Footer(withRule = true)
        }
    }
}

/**
 * Draws a segment from r0 to r0 + length, first pointing straight up from centre and then rotated
 * clockwise by degrees about centre. Round caps add width/2 at each end, so a 20-long unwritten
 * ray spans radius 216 to 236 plus its caps.
 */
private fun DrawScope.ray(
    centre: Offset,
    degrees: Float,
    length: Float,
    width: Float,
    color: Color,
) {
    val r0 = 216f // rays start this far from the centre
    withTransform({ rotate(degrees, pivot = centre) }) {
        drawLine(
            color = color,
            start = Offset(centre.x, centre.y - r0),
            end = Offset(centre.x, centre.y - r0 - length),
            strokeWidth = width,
            cap = StrokeCap.Round,
        )
    }
}

/** Habits: one ring of ticks per top habit, a tick for every two days, lit where the habit was kept. */
@Composable
fun YearHabitsCard(year: Int, daysInYear: Int, kept: HabitsKept) {
    // Ring centre y. The radii are 56 apart and ticks are 24 long, leaving 32 between rings; the
    // outer ring spans radius 392 to 416.
    val cy = 720f
    // Indexed by habit position, so kept.top must hold at most three habits. Colours wrap with
    // modulo, but radii do not.
    val radii = listOf(392f, 336f, 280f)
    // Sums timesKept over the top habits only; habits beyond kept.top add nothing to the central
    // number.
    val total = kept.top.sumOf { it.timesKept }
    Box(
        Modifier
            .requiredSize(W.dp, H.dp)
            .background(
                Brush.radialGradient(
                    colors = listOf(GlowHabits, Ground),
                    center = Offset(W / 2f, cy),
                    radius = 560f,
                ),
            ),
    ) {
        Label("$year · kept most", Modifier.padding(start = PAD.dp, top = 96.dp))

        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2
            kept.top.forEachIndexed { i, habit ->
                val base = HabitColours[i % HabitColours.size]
                val r = radii[i]
                // One tick stands for each pair of days. With 365 days, d runs 0, 2, …, 364,
                // giving 183 ticks. A tick lights if either day of its pair is in habit.days, and
                // the last tick pairs 364 with 365.
                for (d in 0 until daysInYear step 2) {
                    val strong = d in habit.days || (d + 1) in habit.days
                    withTransform({ rotate(d * 360f / daysInYear, pivot = Offset(cx, cy)) }) {
                        drawLine(
                            color = if (strong) base else Color(0x1AFAF7F1),
                            start = Offset(cx, cy - r),
                            end = Offset(cx, cy - r - 24f),
                            strokeWidth = 6f,
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        }

        // A top of cy − 56 = 664 stacks the 92sp total and its caption around the ring centre.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = (cy - 56f).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = total.toString(),
                color = Cream,
                fontSize = 92.sp,
                fontFamily = Serif,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 92.sp,
            )
            Text(
                text = if (total == 1) "day kept" else "days kept",
                color = Soft,
                fontSize = 30.sp,
                fontStyle = FontStyle.Italic,
                fontFamily = Serif,
            )
        }

        // The habit list starts at 1200, below the outer ring's reach of 720 + 416 = 1136.
        Column(
            Modifier
                .padding(start = PAD.dp, top = 1200.dp, end = PAD.dp),
            verticalArrangement = Arrangement.spacedBy(40.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            kept.top.forEachIndexed { i, habit ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The dot uses the same index as the ring, so each row's dot matches its ring
                    // colour. The 16 top padding drops the dot toward the middle of the first 58sp
                    // name line.
                    Box(
                        Modifier
                            .padding(top = 16.dp)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(HabitColours[i % HabitColours.size]),
                    )
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = limitTitle(habit.name, NAME_LIMIT),
                            color = Cream,
                            fontSize = 48.sp,
                            fontFamily = Serif,
                            lineHeight = 58.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = keptDaysLabel(habit.timesKept),
                            color = Soft,
                            fontSize = 28.sp,
                            fontFamily = Sans,
                        )
                    }
                }
            }
            // Counts habits not shown in the list. The 56 start padding equals the 28 dot plus the
            // 28 row spacing, so this line aligns with the names.
            val more = kept.habitCount - kept.top.size
            if (more > 0) {
                // the rest are counted in plain words
                Text(
                    text = "and ${spellOut(more)} more",
                    modifier = Modifier.padding(start = 56.dp),
                    color = Soft,
                    fontSize = 30.sp,
                    fontStyle = FontStyle.Italic,
                    fontFamily = Serif,
                )
            }
        }

        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = PAD.dp, end = PAD.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Footer(withRule = false)
        }
    }
}

// A shelf holds at most this many spines.
private const val SHELF = 12

// One card holds at most this many shelves.
private const val MAX_SHELVES = 2
/**
 * Spine titles are cut to this length before measuring; habit names use the longer NAME_LIMIT.
 */
private const val TITLE_LIMIT = 60
private const val NAME_LIMIT = 120

/**
 * Books: up to two shelves of spines, one per finished book; books that don't fit are counted
 * below the shelves.
 */
@Composable
fun YearBooksCard(year: Int, books: BooksFinished) {
    // Used inside the Canvas, where text must be measured by hand before it can be drawn rotated.
    val measurer = rememberTextMeasurer()
    // Cut every title before layout, so a spine only ever measures an already bounded string.
    val shelfTitles = books.titles.map { limitTitle(it, TITLE_LIMIT) }
    // At most 24 titles are drawn; the rest go into the hidden count.
    val shown = shelfTitles.take(SHELF * MAX_SHELVES)
    // ceil(n / SHELF) shelves, each about equally full.
    val shelfCount = max(1, (shown.size + SHELF - 1) / SHELF)
    // A chunk size of ceil(n / shelfCount) balances the shelves: 13 titles give chunks of 7 and 6,
    // 24 give two of 12, and 5 give one shelf of 5. The empty check is needed because an empty
    // list yields a chunk size of 0, which chunked rejects.
    val shelves: List<List<String>> =
        if (shown.isEmpty()) emptyList() else shown.chunked((shown.size + shelfCount - 1) / shelfCount)
    // Titles beyond the 24 shown, so 30 titles leave 6. An empty list leaves 0, and no line is
    // drawn below.
    val hidden = shelfTitles.size - shelves.sumOf { it.size }
    Box(
        Modifier
            .requiredSize(W.dp, H.dp)
            .background(
                Brush.radialGradient(
                    colors = listOf(GlowHabits, Ground),
                    center = Offset(W / 2f, 1000f),
                    radius = 900f,
                ),
            ),
    ) {
        Label("$year · on the shelf", Modifier.padding(start = PAD.dp, top = 96.dp))

        Text(
            text = booksHeadline(books.count),
            modifier = Modifier.padding(start = PAD.dp, top = 160.dp, end = PAD.dp),
            color = Cream,
            fontSize = 68.sp,
            fontFamily = Serif,
            lineHeight = 82.sp,
        )

        Canvas(Modifier.fillMaxSize()) {
            val single = shelves.size == 1
            // A single shelf sits at base 1560 with spines 560 to 799 tall. Two shelves sit at
            // 1030 and 1600 with spines 300 to 459 tall, so the lower row tops out at 1141, below
            // the upper shelf bar at 1030 to 1040.
            val bases = if (single) listOf(1560f) else listOf(1030f, 1600f)
            val minSpine = if (single) 560 else 300
            val varSpine = if (single) 240 else 160
            val gap = 14f
            val usable = size.width - PAD * 2
            shelves.forEachIndexed { si, shelf ->
                val spineW = min(100f, (usable - (shelf.size - 1) * gap) / shelf.size)
                // Spine width is min(100, (904 − 14(k − 1))/k), so up to 8 spines are each 100
                // wide. With 12 spines each is 62.5 wide, giving a 904-wide row that starts
                // exactly at PAD.
                val rowW = shelf.size * spineW + (shelf.size - 1) * gap
                // Centres the row; each spine then advances x by its width plus the gap.
                var x = (size.width - rowW) / 2f
                shelf.forEachIndexed { bi, title ->
                    val h = (minSpine + jitter(title.hashCode() and Int.MAX_VALUE, varSpine)).toFloat()
                    // The colour index runs on across shelves, but 12 is a multiple of the six
                    // fills, so the second shelf starts on the same colour as the first.
                    val (fill, ink) = SpineFills[(si * SHELF + bi) % SpineFills.size]
                    // Every spine's bottom rests on the shelf's base line, so taller spines rise
                    // higher.
                    val top = bases[si] - h
                    drawRoundRect(
                        color = fill,
                        topLeft = Offset(x, top),
                        size = Size(spineW, h),
                        cornerRadius = CornerRadius(6f, 6f),
                    )
                    // The title runs up the spine, bottom to top.
                    val tl = measurer.measure(
                        text = title,
                        style = TextStyle(color = ink, fontSize = 30.sp, fontFamily = Serif),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        constraints = Constraints(
                            maxWidth = (h - 56f).toInt().coerceAtLeast(1),
                        ),
                    )
                    // The text is laid out centred on the spine centre and then turned −90° about
                    // it, so it reads bottom to top. Its measured width of at most h − 56, on one
                    // line with ellipsis, leaves at least 28 at each end, and coerceAtLeast keeps
                    // the constraint positive.
                    val scx = x + spineW / 2f
                    val scy = top + h / 2f
                    withTransform({ rotate(-90f, pivot = Offset(scx, scy)) }) {
                        drawText(
                            textLayoutResult = tl,
                            topLeft = Offset(scx - tl.size.width / 2f, scy - tl.size.height / 2f),
                        )
                    }
                    x += spineW + gap
                }
                // the shelf itself, drawn last so it reads as the surface the spines stand on
                drawRoundRect(
                    color = Color(0x4DFAF7F1),
                    topLeft = Offset((size.width - rowW) / 2f - 16f, bases[si]),
                    size = Size(rowW + 32f, 10f),
                    cornerRadius = CornerRadius(4f, 4f),
                )
            }
        }

        // Placed at 1660, below the single or lower shelf bar, which ends at 1570 or 1610.
        if (hidden > 0) {
            Text(
                text = "and ${spellOut(hidden)} more",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 1660.dp),
                color = Soft,
                fontSize = 32.sp,
                fontStyle = FontStyle.Italic,
                fontFamily = Serif,
                textAlign = TextAlign.Center,
            )
        }

        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = PAD.dp, end = PAD.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Footer(withRule = false)
        }
    }
}

@Composable
private fun Label(text: String, modifier: Modifier) {
    // Uppercased, with wide letter spacing, for the small heading at the top of every card.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = Soft,
        fontSize = 30.sp,
        fontFamily = Sans,
        fontWeight = FontWeight.Medium,
        letterSpacing = 4.sp,
    )
}

@Composable
private fun Footer(withRule: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        // The rule is wrapped in spacers of 16 above and 12 below, which sets it apart from the
        // text above and from the wordmark row.
        if (withRule) {
            Spacer(Modifier.height(16.dp))
            Box(Modifier.fillMaxWidth().height(2.dp).background(Rule))
            Spacer(Modifier.height(12.dp))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Text(
                text = "onebit",
                color = Cream,
                fontSize = 40.sp,
                fontFamily = Serif,
                fontWeight = FontWeight.SemiBold,
            )
            // Takes the remaining width, pushing the address to the right edge.
            Spacer(Modifier.weight(1f))
            Text(text = "yearcards.example", color = Soft, fontSize = 28.sp, fontFamily = Sans)
        }
    }
}

private val Rule = Color(0x2EFAF7F1) // hairline above the footer

/** Draws the face for [card]. */
@Composable
fun YearCardFace(card: YearCard, year: Int, daysInYear: Int) {
    // The when covers each YearCard subtype. year and daysInYear are passed only to the cards that
    // draw them.
    when (card) {
        is YearCard.Cover -> YearCoverCard(card.cover)
        is YearCard.Habits -> YearHabitsCard(year, daysInYear, card.kept)
        is YearCard.Books -> YearBooksCard(year, card.books)
    }
}

/**
 * The review's pager: page i draws [cards] i at one pixel per dp into [layers] i, the layer
 * shared for that page, and shows it scaled to fit the room left.
 */
@Composable
fun BoxWithConstraintsScope.YearReviewPages(
    pager: PagerState,
    layers: List<GraphicsLayer>,
    cards: List<YearCard>,
    year: Int,
    daysInYear: Int,
) {
    val density = LocalDensity.current
    // The largest uniform scale that fits the 1080×1920 poster in the available pixels. For
    // example, 1050×2100 px gives min(0.972, 1.094) = 0.972.
    val scale = with(density) { min(maxWidth.toPx() / W, maxHeight.toPx() / H) }
    // The on-screen footprint in the outer density's dp. The poster inside is centred in it and
    // may overflow it in layout before scaling.
    val shown = with(density) { DpSize((W * scale).toDp(), (H * scale).toDp()) }
    HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(Modifier.size(shown), contentAlignment = Alignment.Center) {
                // Density 1 and font scale 1 make every dp and sp in the cards equal one pixel, so
                // Canvas coordinates and paddings agree and the poster ignores the user's font
                // size.
                CompositionLocalProvider(LocalDensity provides Density(1f, fontScale = 1f)) {
                    // requiredSize keeps the full 1080×1920 layout even inside the smaller box.
                    // graphicsLayer then shrinks it about its centre by scale.
                    Box(
                        Modifier.requiredSize(W.dp, H.dp)
                            .graphicsLayer { scaleX = scale; scaleY = scale }
                            .drawWithContent {
                                // This draw runs inside the scaled layer, so the recording holds
                                // the card at its unscaled pixel size. layers must have an entry
                                // for every page index.
                                layers[page].record { this@drawWithContent.drawContent() }
                                // The recording only captures the content, so drawing the layer is
                                // what makes the card appear on screen.
                                drawLayer(layers[page])
                            },
                    ) { YearCardFace(cards[page], year, daysInYear) }
                }
            }
        }
    }
}
