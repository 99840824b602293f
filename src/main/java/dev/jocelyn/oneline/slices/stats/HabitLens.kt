package dev.jocelyn.oneline.slices.stats

import dev.jocelyn.oneline.slices.habits.HabitPeriod

/** One habit's standing under the active lens, with its per-period [bars]. */
data class HabitLens(
    val name: String,
    val cadence: HabitPeriod,
    val bars: List<LensBar>,
    val best: Int,
    val band: TrendBand,
    val note: String,
    val byTarget: Boolean,
)
