package dev.jocelyn.oneline.slices.reminders

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user turned the evening reminder on or off. */
@Serializable
@SerialName("reminders.enabled_changed")
data class ReminderEnabledChanged(val enabled: Boolean) : DomainEvent
