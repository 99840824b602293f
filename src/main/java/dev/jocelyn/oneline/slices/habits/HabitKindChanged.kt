/*
 * A domain event recording that the habit identified by habitId switched to the given kind.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("habits.kind_changed")
data class HabitKindChanged(val habitId: String, val kind: HabitKind) : DomainEvent
