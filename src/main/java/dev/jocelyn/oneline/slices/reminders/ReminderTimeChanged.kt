package dev.jocelyn.oneline.slices.reminders

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user moved the evening reminder to [hour]:[minute] (0–23, 0–59), local time. */
@Serializable
@SerialName("reminders.time_changed")
data class ReminderTimeChanged(val hour: Int, val minute: Int) : DomainEvent
