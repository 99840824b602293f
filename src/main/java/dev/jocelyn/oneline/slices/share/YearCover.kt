/*
 * Summarises a year's journaling; written and run hold zero-based day-of-year indexes.
 */
package dev.jocelyn.oneline.slices.share

data class YearCover(
    val year: Int,
    val daysWritten: Int,
    val daysInYear: Int,
    val longestRun: Int,
    val written: Set<Int>,
    val run: Set<Int>,
)
