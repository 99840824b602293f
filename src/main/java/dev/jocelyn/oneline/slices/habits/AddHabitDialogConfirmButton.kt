/*
 * Renders the add dialog's confirm button. On tap it reads the draft state holders at that moment
 * and passes them to onConfirm as name, period, target, note flag, look-up flag and kind.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The confirm button that hands the collected draft back to the caller. */
@Composable
private fun AddHabitDialogConfirmButton(
    onConfirm: (String, HabitPeriod, Int, Boolean, Boolean, HabitKind) -> Unit,
    name: MutableState<String>,
    period: MutableState<HabitPeriod>,
    target: MutableState<Int>,
    promptNote: MutableState<Boolean>,
    kind: MutableState<HabitKind>,
    lookUp: MutableState<Boolean>,
) {
    // A project kind forces the note flag to true even when promptNote is false. decidedLookUp
    // settles the look-up flag from the kind and the raw choice.
    TextButton(
        onClick = {
            onConfirm(
                name.value,
                period.value,
                target.value,
                promptNote.value || kind.value.isProject,
                decidedLookUp(kind.value, lookUp.value),
                kind.value,
            )
        },
        content = { Text("Switch on") },
    )
}
