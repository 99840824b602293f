package dev.jocelyn.oneline.slices.journal

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Event: the photo on [epochDay]'s one-line was removed. */
@Serializable
@SerialName("journal.photo_removed")
data class PhotoRemoved(val epochDay: Long) : DomainEvent
