/*
 * Domain event marking a habit as not completed on one epoch day, serialized under
 * "habits.uncompleted".
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("habits.uncompleted")
data class HabitUncompleted(val habitId: String, val epochDay: Long) : DomainEvent
