package dev.jocelyn.oneline.slices.share

/**
 * The year's habits card: [habitCount] habits were kept at all; [top] holds the most kept, most
 * first.
 */
data class HabitsKept(
    val habitCount: Int,
    val top: List<KeptHabit>,
)
