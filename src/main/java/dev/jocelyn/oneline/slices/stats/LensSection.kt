/*
 * Draws a per-habit stats panel: a grain selector, an axis of period labels, then one row of bars
 * per habit grouped under trend-band headers, and a footnote. LensSection turns the grain into a
 * bar width and a strip width, and hands the same values to the axis and to every LensRow so that
 * labels and bars sit in the same columns. Each LensRow passes its bars to Bar, which picks one of
 * four drawings from the bar's flags and count. The grain is not held here: a chip tap only calls
 * onGrain, so the highlighted chip and the bar sizes change when the caller passes a new grain
 * back in.
 */
package dev.jocelyn.oneline.slices.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.ui.theme.dotOff
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.paper
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta
import dev.jocelyn.oneline.ui.theme.terracottaSoft

// The Lens section — each habit's shape on its own: one bar per period against
// the habit's OWN best, never a comparison between habits. Quantity habits show
// a filled bar when the target was met and an outlined one otherwise. Measure
// habits bar their count, scaled against their best.
private val BarGap = 3.dp
/**
 * Height of every bar slot and of each row's strip; measure bars are scaled as a fraction of this
 * value.
 */
private val BarH = 34.dp
/**
 * The exhaustive when means a new Grain entry will not compile until it is given a width here.
 */
private fun barWidth(grain: Grain) = when (grain) {
    Grain.WEEK -> 13.dp
    Grain.MONTH -> 21.dp
    Grain.YEAR -> 38.dp
}

/**
 * The strip width is computed from periods.size, while each row draws lens.bars, so axis labels
 * and bars line up only when every lens carries one bar per period.
 */
@Composable
fun LensSection(
    lenses: List<HabitLens>,
    periods: List<LensPeriod>,
    grain: Grain,
    onGrain: (Grain) -> Unit,
) {
    val barW = barWidth(grain)
    // For example, 12 MONTH periods give 12 × 21 + 11 × 3 = 285dp; with no periods, maxOf keeps
    // the gap count at 0, so the width is 0dp rather than -3dp.
    val stripWidth = barW * periods.size +
        BarGap * maxOf(periods.size - 1, 0)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Grain selector ---------------------------------------------------
        // the selected chip is a terracotta fill with paper text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(surface)
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip for each Grain, in enum order. All chips share weight 1f, so they split the
            // row equally, and only the chip equal to the current grain is drawn as selected.
            for (g in Grain.entries) {
                GrainChip(
                    label = g.label,
                    on = g == grain,
                    modifier = Modifier.weight(1f),
                    onClick = { onGrain(g) },
                )
            }
        }

        // --- Intro ------------------------------------------------------------
        Text(
            text = "Each habit against its own best ${grain.label.lowercase()} — never against the others.",
            color = muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 17.sp,
        )

        // --- Axis: period labels, right-aligned over the bar strips -----------
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The outer Row's Arrangement.End pushes this column to the right edge, the same place
            // the fixed-width strips sit in each LensRow after the weighted name column. Both
            // label rows use barW and BarGap, so each slot sits directly above its bar.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // row 1: month markers, one slot of width barW per bar
                Row(horizontalArrangement = Arrangement.spacedBy(BarGap), verticalAlignment = Alignment.Top) {
                    for (p in periods) {
                        // A slot is emitted for every period, even one without a month mark, so
                        // that later marks keep their column.
                        Box(modifier = Modifier.width(barW), contentAlignment = Alignment.TopStart) {
                            val mark = p.monthMark
                            if (mark != null) {
                                Text(
                                    text = mark,
                                    // unbounded so a label wider than its slot
                                    // runs over instead of being clipped
                                    modifier = Modifier.wrapContentWidth(align = Alignment.Start, unbounded = true),
                                    color = faint,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = FontFamily.SansSerif,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(2.dp))
                // row 2: period labels
                Row(horizontalArrangement = Arrangement.spacedBy(BarGap), verticalAlignment = Alignment.Top) {
                    // Unlike the month marks, a period label is held to the bar width and cannot
                    // wrap, so text wider than barW is cut at the slot edge.
                    for (p in periods) {
                        Text(
                            text = p.label,
                            modifier = Modifier.width(barW),
                            color = faint,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Center,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // --- Rows by band -----------------------------------------------------
        for (band in TrendBand.entries) {
            // Bands are shown in TrendBand enum order, and lenses keep their input order within a
            // band. A band with no lenses is skipped so no header appears without rows.
            val inBand = lenses.filter { it.band == band }
            if (inBand.isEmpty()) continue
            // Zero spacing: the gap between rows comes only from LensRow's vertical padding and
            // the dividers.
            Column(verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = band.bandLabel(),
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                )
                for (lens in inBand) {
                    // A divider follows every row, including the last one in a band.
                    LensRow(lens = lens, stripWidth = stripWidth, barW = barW)
                    // 1px divider between rows
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(hair))
                }
            }
        }

        // --- Footnote ----------------------------------------------------------
        Text(
            text = "A faint line means the habit did not exist yet — never a missed day.",
            color = faint,
            fontSize = 11.sp,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Header text per band. The exhaustive when forces a label for any new TrendBand entry.
 */
private fun TrendBand.bandLabel() = when (this) {
    TrendBand.STRONG -> "Still strong"
    TrendBand.SLIPPING -> "Slipping"
    TrendBand.NEW -> "Not enough history yet"
    TrendBand.QUIET -> "Gone quiet"
}

/**
 * Renders one habit: name and note on the left take whatever width remains, and the bar strip on
 * the right keeps the width passed in from LensSection.
 */
@Composable
private fun LensRow(lens: HabitLens, stripWidth: Dp, barW: Dp) {
    // 10dp vertical padding
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // the name column takes the remaining width, the strip keeps its
        // fixed width.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = lens.name,
                color = ink,
                fontSize = 14.sp,
                fontFamily = FontFamily.SansSerif,
            )
            Text(
                text = lens.note,
                color = faint,
                fontSize = 11.sp,
                fontFamily = FontFamily.SansSerif,
            )
        }
        // Keeps the strip from touching a long name or note, since the name column can grow into
        // all of the leftover width.
        Spacer(Modifier.width(10.dp))

        // the strip: fixed width so the bars of every row line up.
        Row(
            modifier = Modifier
                .width(stripWidth)
                .height(BarH),
            horizontalArrangement = Arrangement.spacedBy(BarGap),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Bars are drawn left to right in list order and sit on the strip's bottom edge, so
            // shorter bars grow up from a shared baseline.
            for (b in lens.bars) {
                Bar(bar = b, best = lens.best, byTarget = lens.byTarget, barW = barW)
            }
        }
    }
}

/**
 * The when is checked in order. A period where the habit did not exist wins over every other case,
 * so its met flag and count are never shown. For quantity habits, byTarget comes next, so only met
 * matters there and count is ignored.
 */
@Composable
private fun Bar(bar: LensBar, best: Int, byTarget: Boolean, barW: Dp) {
    // Each bar: height 34, width by grain, content aligned to the bottom.
    Box(
        modifier = Modifier
            .width(barW)
            .height(BarH),
        contentAlignment = Alignment.BottomCenter,
    ) {
        when {
            !bar.existed -> {
                // a faint hairline foot: did not exist yet
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(faint.copy(alpha = 0.4f)),
                )
            }
            // Met and missed bars are both 24dp, so only fill versus outline tells them apart. The
            // border is drawn after the clip with the same 2dp shape, so the outline follows the
            // rounded corners.
            byTarget -> {
                // Quantity: target met → a filled bar; missed → an outlined
                // bar of the same height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(24.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (bar.met) terracotta else Color.Transparent)
                        .then(
                            if (bar.met) Modifier
                            else Modifier.border(1.dp, terracottaSoft, RoundedCornerShape(2.dp)),
                        ),
                )
            }
            // A zero count on a measure habit gets 3dp in dotOff, which stays below the 5dp floor
            // of any non-zero bar so the two cannot be confused.
            bar.count == 0 -> {
                // Measure, nothing entered: a quiet low bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(dotOff),
                )
            }
            else -> {
                // Measure: scaled against the habit's own best, at least 5dp.
                val h = maxOf(5.dp, BarH * (bar.count.toFloat() / maxOf(best, 1)))
                // Example: with a best of 8, a count of 2 gives 34 × 2/8 = 8.5dp, while a count of
                // 1 against a best of 20 gives 1.7dp, which is raised to 5dp. A best of 0 is
                // treated as 1 to avoid dividing by zero. A count above best asks for more than
                // 34dp, but the parent's fixed height holds the bar to the slot.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(h)
                        .clip(RoundedCornerShape(2.dp))
                        .background(terracotta),
                )
            }
        }
    }
}

/**
 * The caller's modifier, which carries the row weight, is applied first. Clip comes before
 * background and clickable so the fill and the press ripple take the rounded shape. Padding comes
 * after clickable, so the padded area is tappable too.
 */
@Composable
private fun GrainChip(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) terracotta else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Paper text on the terracotta fill when selected, and muted text on the plain surface
        // otherwise, keep the label readable in both states.
        Text(
            label,
            color = if (on) paper else muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
        )
    }
}
