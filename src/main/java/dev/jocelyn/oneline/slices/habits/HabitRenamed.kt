/*
 * Domain event carrying a habit's id and new name, serialized under the name "habits.renamed".
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("habits.renamed")
data class HabitRenamed(val habitId: String, val name: String) : DomainEvent
