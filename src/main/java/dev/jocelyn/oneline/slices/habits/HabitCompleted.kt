/*
 * Domain event recording a habit's completion on a day, optionally with note data.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let payloads lacking the note fields still deserialize.
 */
@Serializable @SerialName("habits.completed")
data class HabitCompleted(
    val habitId: String,
    val epochDay: Long,
    val note: String? = null,
    val noteRef: String? = null,
    val noteFinished: Boolean = false,
) : DomainEvent
