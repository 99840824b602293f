package dev.jocelyn.oneline.slices.reminders

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The alarm fired. [scheduledFor] is the epoch millis it was armed for (0 when unknown);
 * [exact] tells whether exact alarms were allowed at that moment.
 */
@Serializable
@SerialName("reminders.fired")
data class ReminderFired(val scheduledFor: Long, val exact: Boolean) : DomainEvent
