package dev.jocelyn.oneline.slices.stats

/** One period pip in a [HabitLens]. */
data class LensBar(
    val count: Int,
    /** Whether the habit already existed during this period. */
    val existed: Boolean,
    val met: Boolean,
    val inProgress: Boolean,
)
