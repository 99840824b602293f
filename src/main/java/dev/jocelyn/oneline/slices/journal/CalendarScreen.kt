package dev.jocelyn.oneline.slices.journal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.core.rememberToday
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

/**
 * Calendar mode: a month grid built from the journal log. Journaled days are filled
 * solid terracotta (or show a day thumbnail when that day has a photo); today is ringed
 * and future days are transparent and not clickable. Month navigation is a horizontal
 * swipe across the screen or the arrows beside the month title. Tapping a day that
 * isn't in the future calls [onOpenDay] with its epoch day.
 */
@Composable
fun CalendarView(
    onOpenDay: (epochDay: Long) -> Unit,
    modifier: Modifier = Modifier,
    vm: JournalLogViewModel = viewModel(),
) {
    val log by vm.log.collectAsState()
    val today = rememberToday()
    // This opens on today's month. Plain remember keeps it across recompositions only.
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    // Both lookups re-run only when the log or the shown month changes, not on every
    // recomposition.
    val journaled = remember(log, month) { log.journaledDaysIn(month.year, month.monthValue) }
    val photosByDay = remember(log, month) { log.photosByDayIn(month.year, month.monthValue) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A drag must travel at least this far to change the month.
                val slop = 52.dp.toPx()
                // Travel is summed over one gesture. It is reset on start and on cancel so a
                // cancelled drag never carries over.
                var travel = 0f
                detectHorizontalDragGestures(
                    onDragStart = { travel = 0f },
                    onDragEnd = {
                        when {
                            // Negative travel is a leftward drag and moves to the next month.
                            // Reaching the threshold exactly counts.
                            travel <= -slop -> month = month.plusMonths(1)
                            travel >= slop -> month = month.minusMonths(1)
                        }
                    },
                    onDragCancel = { travel = 0f },
                    onHorizontalDrag = { _, d -> travel += d },
                )
            }
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Month header `{Month} {Year}` in serif 24sp, with ‹ › arrows that step a month.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The month name follows the default locale, while the weekday letters below do not.
            Text(
                text = "${month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${month.year}",
                fontFamily = FontFamily.Serif,
                fontSize = 24.sp,
                color = ink,
            )
            // This pushes both arrows to the right edge of the header.
            Spacer(Modifier.weight(1f))
            NavArrow("‹") { month = month.minusMonths(1) }
            Spacer(Modifier.size(6.dp))
            NavArrow("›") { month = month.plusMonths(1) }
        }

        // Weekday headers M T W T F S S in faint 11sp semibold.
        Row(modifier = Modifier.fillMaxWidth()) {
            // These letters are fixed and must stay in Monday-first order to line up with
            // MonthGrid's columns.
            listOf("M", "T", "W", "T", "F", "S", "S").forEach { d ->
                Text(
                    text = d,
                    modifier = Modifier.weight(1f),
                    fontFamily = FontFamily.SansSerif,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = faint,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The grid: Monday-first, leading blanks to align the 1st.
        MonthGrid(
            month = month,
            today = today,
            journaledDays = journaled,
            photosByDay = photosByDay,
            onOpenDay = onOpenDay,
        )

        // This takes the leftover height so the count sits at the bottom of the screen.
        Spacer(Modifier.weight(1f))
        // One entry reads "1 entry". Zero and every other count take "entries".
        Text(
            text = "${journaled.size}" + if (journaled.size == 1) " entry this month" else " entries this month",
            fontFamily = FontFamily.SansSerif,
            fontSize = 13.sp,
            color = muted,
        )
    }
}

/**
 * A rounded-square button with a hairline border and a muted glyph that steps the
 * calendar a month.
 */
@Composable
private fun NavArrow(glyph: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, hair, RoundedCornerShape(8.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text = glyph, fontFamily = FontFamily.SansSerif, fontSize = 16.sp, color = muted)
    }
}

/** The Monday-first month grid: leading blanks, then day cells wrapped into week rows. */
@Composable
private fun MonthGrid(
    month: YearMonth,
    today: LocalDate,
    journaledDays: Set<Long>,
    photosByDay: Map<Long, String>,
    onOpenDay: (Long) -> Unit,
) {
    val firstDay = month.atDay(1)
    // Monday-first offset: Monday=1 → 0 leading blanks, … Sunday=7 → 6.
    val leadingBlanks = (firstDay.dayOfWeek.value + 6) % 7
    val daysInMonth = month.lengthOfMonth()
    val totalCells = leadingBlanks + daysInMonth
    // Ceiling of totalCells / 7. A 31-day month starting on Sunday has 6 blanks, so 37 cells make
    // (37 + 6) / 7 = 6 week rows.
    val weeks = (totalCells + 6) / 7

    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        for (week in 0 until weeks) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                for (col in 0 until 7) {
                    val cellIndex = week * 7 + col
                    // This can fall outside the month. With 2 leading blanks, cells 0 and 1 give
                    // days -1 and 0 and stay blank, and cell 2 is the 1st. Cells past daysInMonth
                    // in the last row also stay blank.
                    val dayNumber = cellIndex - leadingBlanks + 1
                    // The Box is emitted even for blank cells so every row keeps seven
                    // equal-weight columns.
                    Box(modifier = Modifier.weight(1f)) {
                        if (dayNumber in 1..daysInMonth) {
                            // Cells look up journal and photo data by epoch day, the same key the
                            // set and map use.
                            val date = month.atDay(dayNumber)
                            DayCell(
                                date = date,
                                today = today,
                                journaled = journaledDays.contains(date.toEpochDay()),
                                photoUri = photosByDay[date.toEpochDay()],
                                onClick = { onOpenDay(date.toEpochDay()) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One day cell: a 9dp rounded square. A day with a photo shows the photo; journaled →
 * solid terracotta; future → transparent; other days → surface fill. Today gets a 2dp
 * terracotta ring, every other day a hairline border. Days without a photo that aren't
 * journaled show their number. A cell is clickable unless it is in the future.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    today: LocalDate,
    journaled: Boolean,
    photoUri: String?,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val isToday = date == today
    // This is strictly after, so today is never treated as future and stays tappable.
    val isFuture = date.isAfter(today)

    val fill = when {
        // A photo outranks the journaled fill. The order of these branches decides which look
        // wins.
        photoUri != null -> Color.Transparent // photos paint over the cell itself
        journaled -> terracotta
        isFuture -> Color.Transparent
        else -> surface
    }

    val cellBase = Modifier
        .fillMaxWidth()
        .aspectRatio(1f)
        .clip(RoundedCornerShape(9.dp))
        .background(fill)
    // Today's 2dp ring replaces the hairline border rather than adding to it.
    val ringed = if (isToday) {
        cellBase.border(2.dp, terracotta, RoundedCornerShape(9.dp))
    } else {
        cellBase.border(1.dp, hair, RoundedCornerShape(9.dp))
    }

    // Clickable comes after clip, so touch feedback follows the rounded shape. Future days get no
    // click at all.
    Box(
        modifier = ringed.clickable(enabled = !isFuture) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // A journaled day without a photo falls through and draws nothing inside, only its fill.
        when {
            // A day with a photo: the photo IS the cell.
            photoUri != null -> AsyncImage(
                model = PhotoStore.model(context, photoUri),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A plain number cell (journaled days read by their terracotta fill alone).
            !journaled -> Text(
                text = "${date.dayOfMonth}",
                fontFamily = FontFamily.SansSerif,
                fontSize = 12.sp,
                color = if (isToday) ink else faint,
                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
