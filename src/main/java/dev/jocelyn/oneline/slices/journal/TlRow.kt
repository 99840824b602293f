package dev.jocelyn.oneline.slices.journal

import java.time.YearMonth

/** The timeline's renderable rows: month section headers interleaved
 * with entries. */
sealed interface TlRow {
    /** Stable key — headers live outside the entries' epoch space. */
    val key: String

    data class Header(val ym: YearMonth) : TlRow {
        override val key: String
            get() = "h-${ym.year}-${ym.monthValue}"
    }

    /**
     * Keys come from the entry's date, so two entries on one date would share a key.
     */
    data class Entry(val entry: JournalEntry) : TlRow {
        override val key: String
            get() = "e-${entry.date.toEpochDay()}"
    }
}
