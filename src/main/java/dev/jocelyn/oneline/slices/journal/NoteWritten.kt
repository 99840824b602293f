package dev.jocelyn.oneline.slices.journal

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Emitted when a one-line note is written for a day.
 *
 * The [text] is the human payload of the note, so this event holds user content.
 * The payload is two primitives.
 */
@Serializable
@SerialName("journal.note_written")
data class NoteWritten(
    val epochDay: Long,
    val text: String,
) : DomainEvent
