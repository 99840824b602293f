package dev.jocelyn.oneline.slices.stats

import dev.jocelyn.oneline.slices.habits.HabitPeriod

/** A habit's completion tally for a month. */
data class HabitMonthStat(
    val name: String,
    val completed: Int,
    val possible: Int,
    val period: HabitPeriod,
) {
    /** Completed over possible, clamped to 0..1; 0 when nothing was possible. */
    val ratio: Float get() = if (possible > 0) (completed.toFloat() / possible).coerceIn(0f, 1f) else 0f

    /**
     * Truncates rather than rounds, so 2 of 3 reads 66, never 67; always within 0..100.
     */
    val percent: Int get() = (ratio * 100).toInt()
}
