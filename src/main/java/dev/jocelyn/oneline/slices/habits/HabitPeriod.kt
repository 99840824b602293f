package dev.jocelyn.oneline.slices.habits

import kotlinx.serialization.Serializable

/**
 * Frequency of a recurring [Habit] — daily, weekly, or monthly.
 */
@Serializable
enum class HabitPeriod { DAILY, WEEKLY, MONTHLY }
