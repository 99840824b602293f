/*
 * Renders the History tab: a header with the journal streak, a two-segment switch, and either a
 * month-grouped timeline or a calendar view, with taps reporting a day as its epoch-day number
 * through onOpenDay. The timeline merges journal days with days on which an active habit was
 * completed (historyTimeline), then flattens them into month headers and day rows for a
 * LazyColumn. Each day row computes its habit tags, habit notes with their finished or set-aside
 * status, and a fullness share, and TimelineItem uses that share to tint the day's dot.
 * HistoryScreen owns the mode switch, while Timeline does all the event-log derivation, memoised
 * on the log.
 */
package dev.jocelyn.oneline.slices.journal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.core.rememberToday
import dev.jocelyn.oneline.slices.habits.NoteStatus
import dev.jocelyn.oneline.slices.habits.activeHabits
import dev.jocelyn.oneline.slices.habits.completedHabitIdsOn
import dev.jocelyn.oneline.slices.habits.finishedNotesOn
import dev.jocelyn.oneline.slices.habits.habitCompletionDays
import dev.jocelyn.oneline.slices.habits.habitNotesOn
import dev.jocelyn.oneline.slices.habits.setAsideNotesOn
import dev.jocelyn.oneline.ui.StreakPill
import dev.jocelyn.oneline.ui.theme.dotOff
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.paper
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * History tab. A compact header (title + streak) sits above a two-segment [ModeToggle] that
 * switches between the reverse-chronological [Timeline] and the month [CalendarView].
 */
@Composable
fun HistoryScreen(
    onOpenDay: (Long) -> Unit,
    modifier: Modifier = Modifier,
    vm: JournalLogViewModel = viewModel(),
) {
    // The log is collected as Compose state, so each new list the view model emits recomposes the
    // screen and refreshes every derived value keyed on it.
    val log by vm.log.collectAsState()
    val today = rememberToday()
    // The mode lives in plain remember, so it starts at TIMELINE again whenever the screen
    // re-enters composition.
    var mode by remember { mutableStateOf(HistoryMode.TIMELINE) }
    // The streak is recomputed only when the log or the current day changes, not on every
    // recomposition.
    val streak = remember(log, today) { log.journalStreak(today) }

    Column(modifier = modifier.fillMaxSize()) {
        // Header and toggle share their own padded column above the selected view.
        Column(
            modifier = Modifier.padding(horizontal = 22.dp).padding(top = 10.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("History", color = ink, fontFamily = FontFamily.Serif, fontSize = 26.sp)
                Spacer(Modifier.weight(1f))
                // The pill is hidden at a zero streak; exactly 1 uses the singular wording, and
                // any larger count reads like "5 day streak".
                if (streak > 0) StreakPill(if (streak == 1) "1 day streak" else "$streak day streak")
            }
            ModeToggle(mode, onSelect = { mode = it })
        }
        // Weight 1f gives the selected view all the height left under the header. CalendarView is
        // handed only the callback, not the log.
        when (mode) {
            HistoryMode.TIMELINE -> Timeline(log, onOpenDay, Modifier.weight(1f))
            HistoryMode.CALENDAR -> CalendarView(onOpenDay, Modifier.weight(1f))
        }
    }
}

/**
 * The Timeline / Calendar switch: a rounded track split into two equal segments, the active one
 * raised onto a paper fill.
 */
@Composable
private fun ModeToggle(mode: HistoryMode, onSelect: (HistoryMode) -> Unit) {
    // The 3dp padding insets both segments from the dotOff track, and the equal weights split its
    // width in half whatever the label lengths.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(dotOff)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Segment("Timeline", selected = mode == HistoryMode.TIMELINE, Modifier.weight(1f)) {
            onSelect(HistoryMode.TIMELINE)
        }
        Segment("Calendar", selected = mode == HistoryMode.CALENDAR, Modifier.weight(1f)) {
            onSelect(HistoryMode.CALENDAR)
        }
    }
}

@Composable
private fun Segment(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Clipping comes before the background and clickable, so both the fill and the touch ripple
    // follow the rounded corners. The padding comes after clickable, so the whole segment, padding
    // included, responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) paper else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) ink else muted,
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
        )
    }
}

/**
 * The days the History timeline lists: the journal days from [journalTimeline] plus any day that
 * completed a habit listed in [habitNamesById] but has no journal entry. A habit-only day carries
 * no text and no photo. When habit-only days are added, the combined list is re-sorted newest-first.
 */
fun List<DomainEvent>.historyTimeline(habitNamesById: Map<String, String>): List<JournalEntry> {
    val journaled = journalTimeline()
    // Epoch days already backed by a journal entry; a habit day found here gets no second row.
    val covered = journaled.mapTo(HashSet()) { it.date.toEpochDay() }
    // A habit-only day is kept only if at least one of its completed habit ids is in
    // habitNamesById, so days whose only completions belong to habits missing from the map drop
    // out.
    val habitOnly = habitCompletionDays().asSequence()
        .filter { it !in covered }
        .map { LocalDate.ofEpochDay(it) }
        .filter { date -> completedHabitIdsOn(date).any { habitNamesById.containsKey(it) } }
        .map { JournalEntry(it, "", null) }
        .toList()
    // Without habit-only days the journal list is returned in its own newest-first order.
    // Otherwise habit-only days are appended in habitCompletionDays order, so the merge is
    // re-sorted: journal Mar 5 and Mar 2 plus habit-only Mar 3 become Mar 5, Mar 3, Mar 2.
    if (habitOnly.isEmpty()) return journaled
    return (journaled + habitOnly).sortedByDescending { it.date }
}

/**
 * The chronological record: one row per listed day, newest-first, grouped under month headers.
 * Tapping a row opens that day.
 */
@Composable
private fun Timeline(log: List<DomainEvent>, onOpenDay: (Long) -> Unit, modifier: Modifier = Modifier) {
    // allHabits is derived from the log, so the per-row remember below can read allHabits.size
    // without keying on it; the log key already covers it.
    val allHabits = remember(log) { log.activeHabits() }
    val habitNamesById = remember(allHabits) { allHabits.associate { it.id to it.name } }
    val entries = remember(log, habitNamesById) { log.historyTimeline(habitNamesById) }
    // With nothing to list, a hint replaces the list and the function returns before any row
    // building.
    if (entries.isEmpty()) {
        // Same horizontal inset as the populated list.
        Box(modifier.fillMaxSize().padding(horizontal = 22.dp), contentAlignment = Alignment.TopStart) {
            Text(
                text = "Your history fills in here as you write — one line, one day at a time.",
                modifier = Modifier.padding(top = 24.dp),
                color = muted,
                fontFamily = FontFamily.SansSerif,
                fontSize = 14.sp,
            )
        }
        return
    }
    // Newest-first entries laid out as rows, each month run prefixed with a header.
    val rows = remember(entries) {
        val rows = ArrayList<TlRow>()
        var month: YearMonth? = null
        for (entry in entries) {
            val m = YearMonth.from(entry.date)
            // A header is emitted whenever the month differs from the previous entry's. Entries
            // Mar 5, Mar 2, Feb 28 give Header(March), Entry, Entry, Header(February), Entry, and
            // because entries arrive sorted, each month forms a single run.
            if (m != month) {
                rows += TlRow.Header(m)
                month = m
            }
            rows += TlRow.Entry(entry)
        }
        rows
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 22.dp, top = 6.dp, end = 22.dp, bottom = 28.dp),
    ) {
        // Items are keyed by each row's key, so item state such as the remembered habits stays
        // with its row when the list changes.
        items(rows, key = { it.key }) { row ->
            when (row) {
                is TlRow.Header -> Text(
                    "${row.ym.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${row.ym.year}",
                    color = muted,
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                )
                is TlRow.Entry -> {
                    val date = row.entry.date
                    // Recomputed only when the log, the row's date or the name map changes.
                    // Completed ids missing from habitNamesById are dropped from the tags by
                    // mapNotNull.
                    val habits = remember(log, date, habitNamesById) {
                        val tags = log.completedHabitIdsOn(date).mapNotNull { habitNamesById[it] }
                        // The fullness share is kept tags over all active habits: 2 tags out of 5
                        // habits gives 0.4. If the tags ever outnumber the habits, dayFullness
                        // divides by the tag count instead, so 3 tags against 2 habits gives 1.
                        DayHabits(
                            notes = log.dayNotes(date, habitNamesById),
                            tags = tags,
                            fullness = dayFullness(tags.size, allHabits.size),
                        )
                    }
                    TimelineItem(row.entry, habits, onOpenDay)
                }
            }
        }
    }
}

/** The day's habit notes under their habit names, each marked finished or set aside that day. */
private fun List<DomainEvent>.dayNotes(date: LocalDate, habitNamesById: Map<String, String>): List<DayNote> {
    // The finished and set-aside records for the day are fetched once, then filtered per habit
    // inside the loop.
    val finished = finishedNotesOn(date)
    val setAside = setAsideNotesOn(date)
    // Notes of a habit missing from habitNamesById are skipped entirely. Every remaining note
    // becomes its own DayNote carrying the habit name.
    return habitNotesOn(date).flatMap { (habitId, notes) ->
        val name = habitNamesById[habitId] ?: return@flatMap emptyList()
        val ended = finished.filter { it.habitId == habitId }.map { it.note }
        val dropped = setAside.filter { it.habitId == habitId }.map { it.note }
        notes.map { DayNote(name, it, statusOf(ended, dropped, it)) }
    }
}

/**
 * Matching ignores case, so "Read Dune" counts as finished when the record says "read dune". If a
 * note appears in both lists, FINISHED wins because it is checked first.
 */
private fun statusOf(ended: List<String>, dropped: List<String>, title: String) = when {
    ended.any { it.equals(title, ignoreCase = true) } -> NoteStatus.FINISHED
    dropped.any { it.equals(title, ignoreCase = true) } -> NoteStatus.SET_ASIDE
    else -> NoteStatus.OPEN
}

/** Share of a day's habits that were kept; 0 when none were kept, and never divides by zero. */
fun dayFullness(kept: Int, existing: Int): Float =
    if (kept <= 0) 0f else kept.toFloat() / existing.coerceAtLeast(kept).coerceAtLeast(1)

/** One day node on the timeline: a dot on the shared spine, then the day's text, photo and habits. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TimelineItem(entry: JournalEntry, habits: DayHabits, onOpenDay: (Long) -> Unit) {
    val ctx = LocalContext.current
    val spine = hair
    // Each entry row draws its own piece of the spine across its full height, including the 24dp
    // bottom padding, so consecutive entries join into one line. Header rows draw nothing, so the
    // spine breaks at each month header.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenDay(entry.date.toEpochDay()) }
            .drawBehind {
                // the spine: one vertical line through every row
                val sx = 6.dp.toPx()
                // x = 6dp is the horizontal centre of the 12dp dot, which sits at the start of the
                // 22dp column, so the line passes through every dot.
                drawLine(spine, Offset(sx, 0f), Offset(sx, size.height), 2.dp.toPx())
            },
    ) {
        // Day color: a photo day is full terracotta; otherwise terracotta from 0.2 to 0.78 alpha by
        // habit fullness, while an empty day stays paper.
        val dayColor = when {
            entry.photoUri != null -> terracotta
            // Alpha rises linearly with fullness: 0.5 gives 0.2 + 0.29 = 0.49, and a full day
            // reaches 0.78.
            habits.fullness > 0f -> terracotta.copy(alpha = 0.2f + habits.fullness * 0.58f)
            else -> paper
        }
        Box(Modifier.width(22.dp), contentAlignment = Alignment.TopStart) {
            val ringMod = when {
                // photo day: no ring
                entry.photoUri != null -> Modifier
                // habit day: half-strength terracotta ring
                habits.fullness > 0f -> Modifier.border(2.dp, terracotta.copy(alpha = 0.5f), CircleShape)
                // empty day: a quiet faint ring
                else -> Modifier.border(2.dp, faint, CircleShape)
            }
            // The dot is pushed 4dp down to line up with the date label. The ring is applied after
            // the clip and background, so the border draws inside the 12dp circle.
            Box(
                Modifier
                    .offset(y = 4.dp)
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(dayColor)
                    .then(ringMod),
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The label is the weekday's full name in the default locale plus the day of the
            // month, such as "Monday 5"; the month comes from the header above.
            Text(
                "${entry.date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${entry.date.dayOfMonth}",
                color = muted,
                fontFamily = FontFamily.Serif,
                fontSize = 14.sp,
            )
            // Habit-only days carry empty text, so for them this line is skipped and the row shows
            // only the date and habits.
            if (entry.text.isNotBlank()) {
                Text(entry.text, color = ink, fontFamily = FontFamily.Serif, fontSize = 17.sp, lineHeight = 23.sp)
            }
            if (entry.photoUri != null) {
                // PhotoStore builds the image model from the stored URI. The image fills 60% of
                // the column width and is cropped to a square with rounded corners.
                AsyncImage(
                    model = PhotoStore.model(ctx, entry.photoUri),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(12.dp)),
                )
            }
            val notes = habits.notes
            // Note cards come before the tag chips, and the chips wrap onto further lines as
            // needed.
            for (note in notes) HabitNoteCard(note)
            if (habits.tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (n in habits.tags) HabitTag(n)
                }
            }
        }
    }
}

/**
 * A habit note as a card: a terracotta dot, the habit name with its status marker, and the note text.
 */
@Composable
private fun HabitNoteCard(note: DayNote) {
    // A finished note's card gets a terracotta border; every other card keeps the neutral
    // hairline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(surface)
            .border(1.dp, if (note.finished) terracotta.copy(alpha = 0.45f) else hair, RoundedCornerShape(10.dp))
            .padding(horizontal = 11.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(5.dp)
                .clip(CircleShape)
                .background(terracotta),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    note.name.uppercase(),
                    color = muted,
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 10.sp,
                    letterSpacing = 0.5.sp,
                )
                if (note.finished) {
                    Text(
                        "✓ FINISHED",
                        color = terracotta,
                        fontFamily = FontFamily.SansSerif,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 10.sp,
                        letterSpacing = 0.5.sp,
                    )
                }
                if (note.setAside) {
                    Text(
                        "SET ASIDE",
                        color = muted,
                        fontFamily = FontFamily.SansSerif,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 10.sp,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
            // Set-aside note text is muted, finished text is semi-bold, and an open note uses the
            // normal ink weight.
            Text(
                note.note,
                color = if (note.setAside) muted else ink,
                fontFamily = FontFamily.SansSerif,
                fontWeight = if (note.finished) FontWeight.SemiBold else FontWeight.Normal,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
private fun HabitTag(name: String) {
    // A pill-shaped chip with a terracotta dot before the habit name, used for each habit
    // completed that day.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(surface)
            .border(1.dp, hair, CircleShape)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(terracotta))
        Text(name, color = muted, fontFamily = FontFamily.SansSerif, fontSize = 11.5.sp)
    }
}
