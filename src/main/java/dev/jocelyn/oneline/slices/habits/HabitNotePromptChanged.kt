package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The note prompt was switched on or off for a habit. */
@SerialName("habits.note_prompt_changed")
@Serializable
data class HabitNotePromptChanged(val habitId: String, val promptNote: Boolean) : DomainEvent
