/*
 * Shows the same three cadence pills for the edit sheet. Selection is matched against
 * period.value. Taps go through chooseHabitEditPeriod instead of the add dialog's helper, so
 * editing an existing line can treat target differently from creating one.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** How often the line comes back around - same three cadences as the add dialog. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.HabitEditSheetPeriodPills(
    period: MutableState<HabitPeriod>,
    target: MutableState<Int>,
) {
    // The target state is passed on every tap, so the helper sees it whenever the cadence changes.
    CadencePill(
        label = "Every day",
        selected = period.value == HabitPeriod.DAILY,
        onClick = {
            period.chooseHabitEditPeriod(target, HabitPeriod.DAILY)
        },
    )
    CadencePill(
        label = "Weekly",
        selected = period.value == HabitPeriod.WEEKLY,
        onClick = {
            period.chooseHabitEditPeriod(target, HabitPeriod.WEEKLY)
        },
    )
    // If period holds any other value, none of these pills shows as selected.
    CadencePill(
        label = "Monthly",
        selected = period.value == HabitPeriod.MONTHLY,
        onClick = {
            period.chooseHabitEditPeriod(target, HabitPeriod.MONTHLY)
        },
    )
}
