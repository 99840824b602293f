package dev.jocelyn.oneline.slices.journal

import dev.jocelyn.oneline.core.DomainEvent
import java.time.LocalDate

/**
 * The latest journal note and photo recorded for [date], replayed from the events — or blank if
 * none. The last NoteWritten for the day's epochDay wins, which is the edit model of an
 * append-only log. Pure function → the read model for the editor / detail sheet.
 */
fun List<DomainEvent>.journalEntryFor(date: LocalDate): JournalEntry {
    val epochDay = date.toEpochDay()
    var note = ""
    var photoUri: String? = null
    // Events must be in append order: each match overwrites, so the last one for the day wins.
    for (event in this) {
        when (event) {
            is NoteWritten -> if (event.epochDay == epochDay) note = event.text
            // The latest reference wins, but a removal clears it: "no photo" is the newest word.
            is PhotoAttached -> if (event.epochDay == epochDay) photoUri = event.photoUri
            is PhotoRemoved -> if (event.epochDay == epochDay) photoUri = null
            else -> Unit
        }
    }
    return JournalEntry(date, note, photoUri)
}

/**
 * The read model for the Journal archive: every day that has a note and/or photo — the
 * [NoteWritten] text with the latest [PhotoAttached] URI for the same day, keyed by local date —
 * newest first. The latest photo event wins, and so does a removal (a later PhotoRemoved clears
 * the reference), so detaching is visible immediately even though the event log keeps every
 * reference. Pure → directly unit-testable.
 */
fun List<DomainEvent>.journalTimeline(): List<JournalEntry> {
    val notes = mutableMapOf<Long, String>()      // epochDay -> current note text
    val photos = mutableMapOf<Long, String?>()    // epochDay -> current photo URI (null = removed)
    // A PhotoRemoved adds no day, so a removal with no note or attach for that day yields no
    // entry.
    val days = mutableSetOf<Long>()               // every epochDay with a note or photo event
    for (event in this) {
        when (event) {
            is NoteWritten -> { notes[event.epochDay] = event.text; days += event.epochDay }
            is PhotoAttached -> { photos[event.epochDay] = event.photoUri; days += event.epochDay }
            is PhotoRemoved -> photos[event.epochDay] = null
            else -> Unit
        }
    }
    return days
        .map { epochDay ->
            JournalEntry(
                LocalDate.ofEpochDay(epochDay),
                notes[epochDay].orEmpty(),
                photos[epochDay],
            )
        }
        .filter { it.hasContent }
        .sortedByDescending { it.date } // newest at top
}

/**
 * The journaled days of a month: every calendar day with a non-blank note or any attached photo,
 * restricted to [year]-[month]. Whitespace-only notes don't count; photo removals are not
 * considered here.
 */
fun List<DomainEvent>.journaledDaysIn(year: Int, month: Int): Set<Long> {
    // Each event counts on its own: a day stays in once any non-blank note or any photo was
    // recorded for it, whatever came later.
    val days = mutableSetOf<Long>()
    for (event in this) {
        val epochDay = when (event) {
            is NoteWritten -> event.epochDay.takeIf { event.text.isNotBlank() }
            is PhotoAttached -> event.epochDay
            else -> null
        } ?: continue
        val date = LocalDate.ofEpochDay(epochDay)
        if (date.year == year && date.monthValue == month) days += epochDay
    }
    return days
}

/**
 * The photo each day in [year]-[month] currently shows, keyed by epochDay — the same
 * latest-wins fold as [journalTimeline]: the last [PhotoAttached] for a day sets its
 * photo and a later [PhotoRemoved] clears it. The log keeps every reference, this only reads
 * the current one. Pure → directly unit-testable.
 */
fun List<DomainEvent>.photosByDayIn(year: Int, month: Int): Map<Long, String> {
    val current = mutableMapOf<Long, String?>() // epochDay -> photo URI (null = removed)
    for (event in this) {
        val epochDay = when (event) {
            is PhotoAttached -> event.epochDay
            is PhotoRemoved -> event.epochDay
            else -> continue
        }
        val date = LocalDate.ofEpochDay(epochDay)
        if (date.year == year && date.monthValue == month) {
            // A removal stores null and a later attach overwrites it: attach A, remove, attach B
            // leaves B.
            current[epochDay] = (event as? PhotoAttached)?.photoUri
        }
    }
    // Days whose latest photo event is a removal drop out here.
    return current.mapNotNull { (epochDay, uri) -> uri?.let { epochDay to it } }.toMap()
}

/**
 * Every epochDay that has note or photo content — the read model backing [journalStreak],
 * folded purely from the events: whitespace-only notes don't count, any attached photo does.
 */
fun List<DomainEvent>.journaledDays(): Set<Long> {
    // This counts the same way as journaledDaysIn, without the month bound.
    val days = mutableSetOf<Long>()
    for (event in this) {
        when (event) {
            is NoteWritten -> if (event.text.isNotBlank()) days += event.epochDay
            is PhotoAttached -> days += event.epochDay
            else -> Unit
        }
    }
    return days
}

/**
 * The journal streak as of [today]: the number of consecutive journaled days ending on today
 * (0 if today is not journaled). Pure event fold → directly unit-testable; see [runEndingOn]
 * for the run walk.
 */
fun List<DomainEvent>.journalStreak(today: LocalDate): Int =
    journaledDays().runEndingOn(today)

/** Run length walking back from [date] through consecutive days present in this set. */
fun Set<Long>.runEndingOn(date: LocalDate): Int {
    // This counts back one day at a time until a gap. With days {10, 11, 12}, starting from day 12
    // gives 3 and from day 13 gives 0. An empty set gives 0.
    var cursor = date.toEpochDay()
    var run = 0
    while (cursor in this) {
        run++
        cursor--
    }
    return run
}
