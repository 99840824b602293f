package dev.jocelyn.oneline.slices.habits

import androidx.compose.runtime.MutableState

import dev.jocelyn.oneline.ui.NoteSuggestions

import java.util.HashSet

/**
 * Same binding as HabitsScreenTickAction: invoking it runs habitsScreenTick with this row's view
 * and the shared screen state.
 */
internal class HabitsScreenTickAction2(
    private val view: HabitView,
    private val todayEpoch: Long,
    private val projects: HashSet<String>,
    private val suggestions: NoteSuggestions,
    private val vm: HabitsViewModel,
    private val notePrompt: MutableState<PendingNote?>,
) : () -> Unit {
  override fun invoke() = habitsScreenTick(
      todayEpoch,
      projects,
      suggestions,
      vm,
      notePrompt,
      view,
  )
}
