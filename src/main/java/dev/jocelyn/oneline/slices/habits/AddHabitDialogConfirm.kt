/*
 * Renders the add dialog's confirm button, which reads each state holder only when it is clicked
 * and hands all the values to onConfirm in one call.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import dev.jocelyn.oneline.R

@Composable
private fun AddHabitDialogConfirm(
    onConfirm: (String, HabitPeriod, Int, Boolean, Boolean, HabitKind) -> Unit,
    name: MutableState<String>,
    period: MutableState<HabitPeriod>,
    target: MutableState<Int>,
    promptNote: MutableState<Boolean>,
    kind: MutableState<HabitKind>,
    lookUp: MutableState<Boolean>,
) {
    // The note flag is true whenever kind.value.isProject holds, even if promptNote is false. The
    // look-up flag is left to decidedLookUp.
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
    ) { Text(stringResource(R.string.action_add)) }
}
