package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A habit note for a given epoch day was set aside. */
@SerialName("habits.note_set_aside")
@Serializable
data class HabitNoteSetAside(
    val habitId: String,
    val epochDay: Long,
    val note: String,
    val noteRef: String? = null,
) : DomainEvent
