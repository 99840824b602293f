package dev.jocelyn.oneline.slices.habits

/** The slice's note reads: per-day reads keyed by epoch day, and the shelf entries. */
internal class HabitNotes(
    val byDay: Map<Long, DayReads>,
    val shelf: Map<String, ShelfEntry>,
)
