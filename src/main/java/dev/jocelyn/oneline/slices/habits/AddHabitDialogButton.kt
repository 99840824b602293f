/*
 * Renders the add-habit dialog's confirm button, which reads the dialog's field states only when
 * tapped and passes them to onConfirm.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds state objects rather than plain values, so a click reads the latest edits.
 */
internal class AddHabitDialogButton(
    private val onConfirm: (String, HabitPeriod, Int, Boolean, Boolean, HabitKind) -> Unit,
    private val name: MutableState<String>,
    private val period: MutableState<HabitPeriod>,
    private val target: MutableState<Int>,
    private val promptNote: MutableState<Boolean>,
    private val kind: MutableState<HabitKind>,
    private val lookUp: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The note prompt is forced on for project kinds (promptNote false with a project kind
        // still sends true), and lookUp goes through the kind's decidedLookUp rather than being
        // sent as is.
        TextButton(
            onClick = {
                onConfirm(
                    name.value,
                    period.value,
                    target.value,
                    promptNote.value || kind.value.isProject,
                    kind.value.decidedLookUp(lookUp.value),
                    kind.value,
                )
            },
            content = { AddHabitConfirmLabel() },
        )
    }
}
