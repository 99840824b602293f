/*
 * Serializable domain event marking a habit archived, identified only by its id.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("habits.archived")
data class HabitArchived(val habitId: String) : DomainEvent
