/*
 * Draws the edit sheet's daily, weekly and monthly pills in a flow row, marking as selected the
 * one equal to period.value.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// choose is the edit sheet's own period picker, handed in from HabitEditSheet.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.HabitEditPeriodPills(
    period: MutableState<HabitPeriod>,
    target: MutableState<Int>,
    choose: (MutableState<HabitPeriod>, MutableState<Int>, HabitPeriod) -> Unit,
) {
    // Taps never write period or target directly. Choose gets both holders and the picked period,
    // so whatever happens to target on a switch happens there.
    CadencePill(
        label = "Every day",
        selected = period.value == HabitPeriod.DAILY,
        onClick = { choose(period, target, HabitPeriod.DAILY) },
    )
    CadencePill(
        label = "Weekly",
        selected = period.value == HabitPeriod.WEEKLY,
        onClick = { choose(period, target, HabitPeriod.WEEKLY) },
    )
    CadencePill(
        label = "Monthly",
        selected = period.value == HabitPeriod.MONTHLY,
        onClick = { choose(period, target, HabitPeriod.MONTHLY) },
    )
}
