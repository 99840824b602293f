/*
 * A serializable domain event that turns the lookUpNote flag on or off for one habit.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("habits.note_lookup_changed")
data class HabitNoteLookupChanged(val habitId: String, val lookUpNote: Boolean) : DomainEvent
