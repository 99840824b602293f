package dev.jocelyn.oneline.slices.stats

import java.time.LocalDate

/** One period wedge: a label and the date range it covers. */
data class LensPeriod(
    val label: String,
    val start: LocalDate,
    val end: LocalDate,
    /** Optional month tag for the wedge. */
    val monthMark: String? = null,
)
