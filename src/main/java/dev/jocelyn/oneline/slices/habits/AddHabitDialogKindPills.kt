package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The kind picker for a new line: plain, project, or books - the three habit shapes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AddHabitDialogKindPills(
    kind: MutableState<HabitKind>,
    touchedKind: MutableState<Boolean>,
    lookUp: MutableState<Boolean>,
) {
    // Every pick sets touchedKind, even re-picking the current kind. Plain clears lookUp so a
    // look-up choice left over from books does not ride along.
    CadencePill(
        label = "Just do it",
        selected = kind.value == HabitKind.PLAIN,
        onClick = {
            kind.value = HabitKind.PLAIN
            touchedKind.value = true
            lookUp.value = false
        },
    )
    // Same reset as plain; only books keeps lookUp.
    CadencePill(
        label = "Work through things",
        selected = kind.value == HabitKind.PROJECT,
        onClick = {
            kind.value = HabitKind.PROJECT
            touchedKind.value = true
            lookUp.value = false
        },
    )
    // Choosing books leaves the look-up choice as it is.
    CadencePill(
        label = "Books",
        selected = kind.value == HabitKind.BOOKS,
        onClick = {
            kind.value = HabitKind.BOOKS
            touchedKind.value = true
        },
    )
}
