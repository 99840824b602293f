package dev.jocelyn.oneline.slices.journal

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Emitted when a photo is attached to a day. It carries only the [photoUri] for the
 * day given by [epochDay].
 */
@Serializable
@SerialName("journal.photo_attached")
data class PhotoAttached(
    val epochDay: Long,
    val photoUri: String,
) : DomainEvent
