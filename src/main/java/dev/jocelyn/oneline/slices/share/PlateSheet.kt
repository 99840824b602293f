/*
 * Shows a dialog for choosing a day, month or year of the journal log, stepping between periods,
 * picking a card format, previewing a card of counts and sharing it. The anchor date and the
 * chosen plate drive everything else. From them the sheet derives whether each arrow is enabled,
 * the period label and the card text. PlateCardPreview draws that text into a graphics layer, and
 * the share button hands the same layer to shareCard. A year review sheet opens on top when the
 * reviewing flag is set.
 */
package dev.jocelyn.oneline.slices.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.journal.journaledDays
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.paper
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun PlateSheet(
    log: List<DomainEvent>,
    today: LocalDate,
    onClose: () -> Unit,
    initialPlate: Plate? = null,
    initialAnchor: LocalDate = today,
) {
    val locale = Locale.getDefault()
    // journaledDays yields epoch-day numbers. Sorting them before conversion puts the earliest
    // first, which the earliest value and the first and last searches in back and forward rely on.
    val writtenDays = remember(log) { log.journaledDays().sorted().map { LocalDate.ofEpochDay(it) } }
    // With no written days this falls back to today. The month and year back arrows then stay
    // disabled, because the anchor is never later than today.
    val earliest = writtenDays.firstOrNull() ?: today
    val dayAvailable = writtenDays.isNotEmpty()

    // A future initialAnchor is clamped to today. Forward stepping never passes today either, so
    // the anchor always stays at or before today.
    var anchor by remember(initialAnchor) { mutableStateOf(minOf(initialAnchor, today)) }
    // Keyed on dayAvailable, so the plate is re-chosen when the log gains its first written day or
    // loses its last one. Without an initialPlate, the sheet opens on Day if today has an entry
    // and on Month otherwise.
    var plate by remember(dayAvailable) {
        mutableStateOf(initialPlate ?: if (log.hasEntryOn(today)) Plate.DAY else Plate.MONTH)
    }
    // Keyed on plate, so every plate switch resets the format. Day gets SQUARE and the other
    // plates get STORY, and a chip choice lasts only until the next switch.
    var format by remember(plate) {
        mutableStateOf(if (plate == Plate.DAY) PlateFormat.SQUARE else PlateFormat.STORY)
    }
    var reviewing by remember { mutableStateOf(false) }

    val thisMonth = YearMonth.from(today)
    val month = YearMonth.from(anchor)
    // For Day this is also the precondition for back(), whose last call throws when no written day
    // precedes the anchor. A disabled arrow keeps that call from happening.
    val canBack = when (plate) {
        Plate.DAY -> writtenDays.any { it.isBefore(anchor) }
        Plate.MONTH -> YearMonth.from(earliest).isBefore(month)
        Plate.YEAR -> earliest.year < anchor.year
    }
    // Month and year plates stop at today's month and year, while the day plate can only move to a
    // later written day; the day check guards first in forward().
    val canForward = when (plate) {
        Plate.DAY -> writtenDays.any { it.isAfter(anchor) }
        Plate.MONTH -> month.isBefore(thisMonth)
        Plate.YEAR -> anchor.year < today.year
    }

    // Gives the full month name in the default locale, in day-month-year order.
    val dayFormat = remember(locale) { DateTimeFormatter.ofPattern("d MMMM yyyy", locale) }
    val periodLabel = when (plate) {
        Plate.DAY -> if (anchor == today) "Today" else anchor.format(dayFormat)
        Plate.MONTH -> if (month == thisMonth) "This month" else "${month.month.getDisplayName(TextStyle.FULL, locale)} ${month.year}"
        Plate.YEAR -> if (anchor.year == today.year) "This year" else anchor.year.toString()
    }

    // The month is derived from the anchor, so keying on the anchor also covers month changes.
    // Each plate gathers different stats, but all of them pass through plateText.
    val text = remember(log, plate, anchor, today, locale) {
        when (plate) {
            Plate.DAY -> log.plateStatsForDay(anchor)
            Plate.MONTH -> log.plateStatsForMonth(month, today, locale)
            Plate.YEAR -> log.plateStatsForYear(anchor.year, today)
        }.let(::plateText)
    }

    // The same layer is given to the preview and to shareCard, so the shared card is the one the
    // preview draws.
    val layer = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // On the day plate a step moves to the neighbouring day that has an entry;
    // month and year plates step one period at a time.
    fun back() { anchor = when (plate) {
        Plate.DAY -> writtenDays.last { it.isBefore(anchor) }
        // Stepping back from the current month anchors at the previous month's last day. Stepping
        // forward into the current month lands on today rather than its month end.
        Plate.MONTH -> monthAnchor(thisMonth, today, month.minusMonths(1))
        // A past year anchors at its 31 December, and returning to the current year anchors at
        // today.
        Plate.YEAR -> yearAnchor(today, anchor.year - 1)
    } }
    fun forward() { anchor = when (plate) {
        Plate.DAY -> writtenDays.first { it.isAfter(anchor) }
        Plate.MONTH -> monthAnchor(thisMonth, today, month.plusMonths(1))
        Plate.YEAR -> yearAnchor(today, anchor.year + 1)
    } }

    // Turning off the platform default width lets the column below take 94% of the window width
    // and 92% of its height.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.92f).clip(RoundedCornerShape(16.dp))
                .background(paper).border(1.dp, hair, RoundedCornerShape(16.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Share", Modifier, ink, 19.sp, fontFamily = FontFamily.Serif)
                Spacer(Modifier.weight(1f))
                SheetAction("Close", onClose)
            }

            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(surface).padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The day plate is only offered once at least one day has an entry.
                if (dayAvailable) {
                    // Switching to Day snaps the anchor to the nearest written day, so the day
                    // plate opens on a day with an entry. For example, an anchor at a month end
                    // with entries only earlier in that month moves back to the latest of those
                    // entries.
                    Segment("Day", plate == Plate.DAY, Modifier.weight(1f)) { plate = Plate.DAY; anchor = nearestWritten(writtenDays, anchor) }
                }
                // Month and Year keep the current anchor, so the period shown is the one
                // containing the previously selected date.
                Segment("Month", plate == Plate.MONTH, Modifier.weight(1f)) { plate = Plate.MONTH }
                Segment("Year", plate == Plate.YEAR, Modifier.weight(1f)) { plate = Plate.YEAR }
            }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The arrow is drawn but not clickable when canBack is false.
                PeriodArrow("‹", canBack) { back() }
                Text(periodLabel, Modifier.weight(1f), ink, 16.sp, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)
                PeriodArrow("›", canForward) { forward() }
            }

            // The review link appears only when the shown year has at least one journaled day.
            if (plate == Plate.YEAR && log.journaledDaysInYear(anchor.year).isNotEmpty()) {
                Text(
                    "See the year in review ›",
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable { reviewing = true }.padding(horizontal = 4.dp, vertical = 12.dp),
                    color = terracotta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif,
                )
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One equal-width chip per PlateFormat entry, in declaration order; tapping a chip
                // changes only the format, not the plate or anchor.
                PlateFormat.entries.forEach { f -> FormatChip(f.label, f == format, Modifier.weight(1f)) { format = f } }
            }

            // The card preview takes whatever room is left after the controls.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The weight claims the height left over after the fixed controls above and the
                // button below.
                PlateCardPreview(text = text, layer = layer, format = format)
            }

            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(terracotta)
                    .clickable { scope.launch { shareCard(context, layer) } }.padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Share this card", color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
            }
            Text("No entries appear on the card — only the counts.", Modifier.fillMaxWidth(), color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
        }
    }

    // Composed after the dialog rather than inside it, using the anchor's year. Its dismiss
    // callback clears the flag to close it.
    if (reviewing) YearReviewSheet(log, anchor.year) { reviewing = false }
}

/**
 * The current month is anchored at [today]; any other month at its last day.
 */
private fun monthAnchor(thisMonth: YearMonth, today: LocalDate, m: YearMonth): LocalDate =
    if (m == thisMonth) today else m.atEndOfMonth()

/**
 * The current year is anchored at [today]; any other year at 31 December.
 */
private fun yearAnchor(today: LocalDate, y: Int): LocalDate =
    if (y == today.year) today else LocalDate.of(y, 12, 31)

/**
 * The latest written day at or before [from]; failing that the earliest
 * written day, and failing that [from] itself.
 */
private fun nearestWritten(writtenDays: List<LocalDate>, from: LocalDate): LocalDate =
    writtenDays.lastOrNull { !it.isAfter(from) } ?: writtenDays.firstOrNull() ?: from

/**
 * A fixed 44dp touch box; when disabled it ignores clicks and shows a faint glyph, but keeps its
 * size so the label doesn't shift.
 */
@Composable
private fun PeriodArrow(glyph: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = if (enabled) terracotta else faint, fontSize = 20.sp, fontFamily = FontFamily.SansSerif)
    }
}

/**
 * The selected segment shows a paper background against the surface-coloured track behind it; the
 * others stay transparent with muted text.
 */
@Composable
private fun Segment(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(8.dp))
            .background(if (on) paper else Color.Transparent)
            .clickable(onClick = onClick).padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (on) ink else muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
    }
}

/**
 * An outlined text button with a hairline border, used for the sheet's Close action.
 */
@Composable
private fun SheetAction(label: String, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(9.dp)).border(1.dp, hair, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(label, color = terracotta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
    }
}

/**
 * Selection is shown only by the border and text colour; the background stays unchanged.
 */
@Composable
private fun FormatChip(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(8.dp))
            .border(1.dp, if (on) terracotta else hair, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (on) terracotta else muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
    }
}
