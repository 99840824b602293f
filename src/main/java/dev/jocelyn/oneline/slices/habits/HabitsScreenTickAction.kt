/*
 * Tick callback that holds everything habitsScreenTick needs, so a row can hand it over as a plain
 * no-argument function.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.runtime.MutableState

import dev.jocelyn.oneline.ui.NoteSuggestions

import java.util.HashSet

internal class HabitsScreenTickAction(
    private val view: HabitView,
    private val todayEpoch: Long,
    private val projects: HashSet<String>,
    private val suggestions: NoteSuggestions,
    private val vm: HabitsViewModel,
    private val notePrompt: MutableState<PendingNote?>,
) : () -> Unit {
  /**
   * Invoking it just forwards the captured values, with view passed last.
   */
  override fun invoke() = habitsScreenTick(
      todayEpoch,
      projects,
      suggestions,
      vm,
      notePrompt,
      view,
  )
}
