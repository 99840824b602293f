/*
 * Domain event holding the list of ReadNote values recorded for one habit on one epochDay.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized, this event is identified by its SerialName tag rather than its class name.
 */
@Serializable
@SerialName("habits.notes_recorded")
data class HabitNotesRecorded(
    val habitId: String,
    val epochDay: Long,
    val notes: List<ReadNote>,
) : DomainEvent
