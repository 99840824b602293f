/*
 * Builds the monthly Insights screen from the log exposed by the view model. Each figure
 * (six-month counts, the month's entry total, the streak, habit lenses and finished notes) is kept
 * in a remember block keyed on the inputs it reads, so it is recomputed only when those inputs
 * change. The selected month is local state moved by the arrow buttons and cannot go past the
 * current month. The share pill sets a flag that shows the recap sheet. The private composables
 * below draw the pill, tiles, bar chart, arrows and finished rows.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.core.rememberToday
import dev.jocelyn.oneline.slices.habits.FinishedNote
import dev.jocelyn.oneline.slices.habits.notesFinishedIn
import dev.jocelyn.oneline.slices.share.Plate
import dev.jocelyn.oneline.slices.share.PlateSheet
import dev.jocelyn.oneline.ui.CheckMark
import dev.jocelyn.oneline.ui.SectionLabel
import dev.jocelyn.oneline.ui.theme.dotOff
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Insights — every number is derived from the one local log, read as of today. */
@Composable
fun StatsScreen(modifier: Modifier = Modifier, vm: StatsViewModel = viewModel()) {
    // collectAsState makes the screen recompose whenever the view model publishes a new log, which
    // then invalidates every remember block keyed on log.
    val log by vm.log.collectAsState()
    val today = rememberToday()
    val thisMonth = YearMonth.from(today)
    // The remember here has no key, so a month the user picked survives recomposition; the effect
    // below moves it only when the user was on the previous current month, e.g. viewing March when
    // the date rolls into April makes thisMonth April, March equals April minus one, so the view
    // jumps to April.
    var month by remember { mutableStateOf(thisMonth) }
    // The month picker's "forward" limit moves with the live date — reset if it crosses a boundary.
    LaunchedEffect(thisMonth) { if (month == thisMonth.minusMonths(1)) month = thisMonth }

    // The months are ordered oldest first and end at the selected month, e.g. June gives January
    // through June, which is the left-to-right order of the bars.
    val months = remember(month) { (5 downTo 0).map { month.minusMonths(it.toLong()) } }
    val counts = remember(log, months) { log.entriesPerMonth(months) }
    val entries = remember(log, month) { log.entriesInMonth(month) }
    // The streak is keyed on today rather than the selected month, so browsing earlier months
    // leaves the streak tile unchanged.
    val streak = remember(log, today) { log.currentStreak(today) }
    // The grain the habit lenses are sliced by; the segmented control changes it.
    var grain by remember { mutableStateOf(Grain.WEEK) }
    // Periods and lenses share the same grain, month and today keys, so the period labels and the
    // lens data are rebuilt together and stay aligned.
    val periods = remember(grain, month, today) { lensPeriods(grain, month, today) }
    val lenses = remember(log, grain, month, today) { log.habitLenses(grain, month, today) }
    // Only the year reaches notesFinishedIn, so moving between months of one year rebuilds the
    // same list.
    val finished = remember(log, month) { log.notesFinishedIn(month.year) }
    // This is true only for months strictly before the current one, which keeps the forward arrow
    // from reaching future months.
    val forwardEnabled = month.isBefore(thisMonth)
    var sharing by remember { mutableStateOf(false) }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Header: title, share this month, and a month picker.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Insights", color = ink, fontSize = 26.sp, fontFamily = FontFamily.Serif)
            Spacer(Modifier.weight(1f))
            SharePill { sharing = true }
            Spacer(Modifier.size(10.dp))
            NavArrow("‹", true) { month = month.minusMonths(1) }
            Spacer(Modifier.size(6.dp))
            // The tap is also guarded inside the lambda, so the month cannot advance even if the
            // click fires while disabled.
            NavArrow("›", forwardEnabled) { if (forwardEnabled) month = month.plusMonths(1) }
        }
        Text(
            "${month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${month.year}",
            color = muted,
            fontSize = 18.sp,
            fontFamily = FontFamily.Serif,
        )
        // two stat tiles for the selected month
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Exactly one entry takes the singular label; zero and larger counts take the plural.
            StatTile(entries.toString(), if (entries == 1) "entry this month" else "entries this month", Modifier.weight(1f))
            StatTile(streak.toString(), "day streak", Modifier.weight(1f))
        }
        // 6-month bars ending at the selected month
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionLabel("Entries over time")
            MonthBars(counts, month)
        }
        // Habit lenses; the segmented control changes the grain.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SectionLabel("Habits over time")
            // With no lenses the segmented control is not shown at all, so grain keeps its WEEK
            // default until habits exist.
            if (lenses.isEmpty()) {
                Text("No habits tracked yet.", color = muted, fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
            } else {
                LensSection(lenses, periods, grain) { grain = it }
            }
        }
        // notes finished in the selected month's year (read-only)
        if (finished.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionLabel("Finished in ${month.year}")
                // A single note reads "1 finished"; any larger count reads "N finished".
                Text(if (finished.size == 1) "1 finished" else "${finished.size} finished", color = ink, fontSize = 20.sp, fontFamily = FontFamily.Serif)
                finished.forEach { FinishedRow(it) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    // Monthly recap sheet: dated today for the current month, else the selected month's last day.
    if (sharing) {
        // For a past month the anchor is its last day as computed by atEndOfMonth, so February
        // ends on the 28th or 29th depending on the year.
        PlateSheet(
            log = log,
            today = today,
            onClose = { sharing = false },
            initialPlate = Plate.MONTH,
            initialAnchor = if (month == thisMonth) today else month.atEndOfMonth(),
        )
    }
}

/** The "share this month" pill — opens the monthly recap. Quiet, hairline-bordered, terracotta type. */
@Composable
private fun SharePill(onClick: () -> Unit) {
    // A 999dp corner radius is far more than half the pill's height, so both ends come out fully
    // round; clipping before clickable keeps the ripple inside that shape.
    Box(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, hair, RoundedCornerShape(999.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { Text("Share", color = terracotta, fontSize = 12.sp, fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold) }
}

// A finished-this-year item: a small filled check, the note, and when it was done. Read-only.
@Composable
private fun FinishedRow(f: FinishedNote) {
    // The stored epochDay is turned into a LocalDate once per value rather than on every
    // recomposition.
    val day = remember(f.epochDay) { LocalDate.ofEpochDay(f.epochDay) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckMark(12.dp, terracotta)
        Text(
            f.note,
            Modifier.weight(1f),
            color = ink,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // This shows the day and short month name in the device locale, e.g. "5 Mar" in English,
        // with no year because the section already names it.
        Text("${day.dayOfMonth} ${day.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())}", color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
    }
}

/**
 * A tile showing a big value over a small label; clipping comes before background so the fill
 * follows the 14dp rounded corners, and the border is drawn on the same shape.
 */
@Composable
private fun StatTile(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(surface).border(1.dp, hair, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(value, color = ink, fontSize = 30.sp, fontFamily = FontFamily.Serif)
        Text(label, color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
    }
}

/** Bar chart of entries per month: a terracotta bar for the highlighted month, quiet pale bars for the rest,
 *  each with its count above and the month's short name below. */
@Composable
private fun MonthBars(data: List<MonthCount>, highlighted: YearMonth) {
    // The largest count is floored at 1, so a run of months with no entries divides by 1 instead
    // of zero.
    val max = (data.maxOfOrNull { it.entries } ?: 0).coerceAtLeast(1)
    Row(Modifier.fillMaxWidth().height(150.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        data.forEach { mc ->
            val isHighlight = mc.month == highlighted
            // Each month's column takes an equal weighted share of the row's width and the chart's
            // full height.
            Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // count sits just above its bar
                Text("${mc.entries}", color = if (isHighlight) ink else muted, fontSize = 11.sp, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(4.dp))
                // the bar grows up from the baseline; frac never drops below a thin sliver
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
                    // This is the bar's height as a share of the busiest month, e.g. 5 entries
                    // against a maximum of 20 gives 0.25, and 0 entries is raised to 0.015 so an
                    // empty month still shows a baseline sliver.
                    val frac = (mc.entries.toFloat() / max).coerceIn(0.015f, 1f)
                    Box(
                        Modifier.fillMaxWidth(0.62f).fillMaxHeight(frac)
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                            .background(if (isHighlight) terracotta else dotOff)
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The label is the month's short name only, so a range that crosses a year
                // boundary reads as, for example, Nov, Dec, Jan without years.
                Text(mc.month.month.getDisplayName(TextStyle.SHORT, Locale.getDefault()), color = faint, fontSize = 10.sp, fontFamily = FontFamily.SansSerif)
            }
        }
    }
}

/**
 * A square arrow button; when it is disabled, clickable(enabled = false) ignores taps.
 */
@Composable
private fun NavArrow(glyph: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).border(1.dp, hair, RoundedCornerShape(8.dp)).clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph switches to the fainter colour when the button is disabled, which is the only
        // visual sign that it cannot be tapped.
        Text(glyph, color = if (enabled) muted else faint, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
    }
}
