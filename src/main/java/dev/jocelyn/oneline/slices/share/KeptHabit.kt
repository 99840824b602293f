package dev.jocelyn.oneline.slices.share

/**
 * One habit on the year's habits card; [days] are zero-based day-of-year indexes, so
 * [timesKept] is their count.
 */
data class KeptHabit(
    val name: String,
    val timesKept: Int,
    val days: Set<Int>,
)
