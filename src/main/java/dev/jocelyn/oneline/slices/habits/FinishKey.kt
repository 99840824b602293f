package dev.jocelyn.oneline.slices.habits

/**
 * Identity of a finish: one per (habit, day, identity).
 */
internal data class FinishKey(val habitId: String, val epochDay: Long, val identity: String)
