package dev.jocelyn.oneline.slices.reminders

import dev.jocelyn.oneline.core.DomainEvent

/**
 * The current reminder setting: the latest on/off and the latest time each win, independently;
 * [ReminderSetting]'s defaults stand until the user changes them.
 */
fun List<DomainEvent>.reminderSetting(): ReminderSetting =
    fold(ReminderSetting()) { setting, e ->
        when (e) {
            is ReminderEnabledChanged -> setting.copy(enabled = e.enabled)
            is ReminderTimeChanged -> setting.copy(hour = e.hour, minute = e.minute)
            else -> setting
        }
    }
