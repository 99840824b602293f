/*
 * Draws three kind pills inside a flow row. Each tap sets the shared kind state and sets
 * touchedKind to true.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.AddHabitKindPills(
    kind: MutableState<HabitKind>,
    touchedKind: MutableState<Boolean>,
    lookUp: MutableState<Boolean>,
) {
    // Choosing Just do it or Work through things also clears lookUp.
    CadencePill(
        label = "Just do it",
        selected = kind.value == HabitKind.PLAIN,
        onClick = {
            kind.value = HabitKind.PLAIN
            touchedKind.value = true
            lookUp.value = false
        },
    )
    CadencePill(
        label = "Work through things",
        selected = kind.value == HabitKind.PROJECT,
        onClick = {
            kind.value = HabitKind.PROJECT
            touchedKind.value = true
            lookUp.value = false
        },
    )
    // Books leaves lookUp as it was, so a look-up toggle set earlier survives a switch to Books.
    CadencePill(
        label = "Books",
        selected = kind.value == HabitKind.BOOKS,
        onClick = {
            kind.value = HabitKind.BOOKS
            touchedKind.value = true
        },
    )
}
