/*
 * Lays out three cadence pills in the add dialog's flow row. Each pill shows as selected when it
 * matches period.value. Every tap goes through chooseAddHabitPeriod, which receives the target
 * state along with the new period, so period is never assigned directly here.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The cadence picker for a new habit - how often it comes back around: every day, weekly, monthly. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AddHabitDialogPeriodPills(
    period: MutableState<HabitPeriod>,
    target: MutableState<Int>,
) {
    // The tap is routed through the helper rather than writing period.value, so any target
    // handling stays in one place.
    CadencePill(
        label = "Every day",
        selected = period.value == HabitPeriod.DAILY,
        onClick = {
            period.chooseAddHabitPeriod(target, HabitPeriod.DAILY)
        },
    )
    CadencePill(
        label = "Weekly",
        selected = period.value == HabitPeriod.WEEKLY,
        onClick = {
            period.chooseAddHabitPeriod(target, HabitPeriod.WEEKLY)
        },
    )
    // A period value outside these three leaves every pill unselected.
    CadencePill(
        label = "Monthly",
        selected = period.value == HabitPeriod.MONTHLY,
        onClick = {
            period.chooseAddHabitPeriod(target, HabitPeriod.MONTHLY)
        },
    )
}
