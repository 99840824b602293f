package dev.jocelyn.oneline.slices.habits

/** A habit together with its derived progress state. */
data class HabitView(
    val habit: Habit,
    val doneToday: Boolean,
    val streak: Int,
    val periodDone: Int,
    val lastWeek: List<Boolean>,
)
