/*
 * A domain event recording a finished note for one habit on a given epoch day.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because noteRef defaults to null, serialized data without that field still decodes.
 */
@Serializable
@SerialName("habits.note_finished")
data class HabitNoteFinished(
    val habitId: String,
    val epochDay: Long,
    val note: String,
    val noteRef: String? = null,
) : DomainEvent
