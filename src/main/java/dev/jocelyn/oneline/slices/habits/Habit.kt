package dev.jocelyn.oneline.slices.habits

import java.time.LocalDate

/**
 * A habit with its history of configurations, oldest first.
 */
data class Habit(
    val id: String,
    val name: String,
    val createdOn: LocalDate,
    val period: HabitPeriod = HabitPeriod.DAILY,
    val target: Int = 1,
    val configs: List<HabitConfig> = listOf(HabitConfig(period, target, createdOn)),
    val promptNote: Boolean = false,
    val lookUpNote: Boolean? = null,
    val kind: HabitKind? = null,
) {
    /** The latest config in effect on [date], or the first one if none had started yet. */
    fun configOn(date: LocalDate): HabitConfig =
        configs.lastOrNull { !it.effectiveOn.isAfter(date) } ?: configs.first()
}
