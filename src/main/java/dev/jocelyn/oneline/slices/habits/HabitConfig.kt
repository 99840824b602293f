/*
 * Holds a habit's period and target with the date they take effect.
 */
package dev.jocelyn.oneline.slices.habits

import java.time.LocalDate

data class HabitConfig(val period: HabitPeriod, val target: Int, val effectiveOn: LocalDate)
