/*
 * Edit callback that, when invoked, sets the shared editing state to this view's habit.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.runtime.MutableState

internal class HabitsScreenEditAction(private val view: HabitView, private val editing: MutableState<Habit?>) : () -> Unit {
  override fun invoke() {
    editing.value = view.habit
  }
}
