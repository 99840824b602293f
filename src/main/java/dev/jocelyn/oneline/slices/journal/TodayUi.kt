package dev.jocelyn.oneline.slices.journal

/** A day's entry: today's note and photo, plus the consecutive-day streak. */
data class TodayUi(val entry: JournalEntry, val streak: Int)
