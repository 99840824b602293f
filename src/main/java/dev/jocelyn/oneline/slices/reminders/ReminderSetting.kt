package dev.jocelyn.oneline.slices.reminders

/**
 * When the daily reminder fires: wall-clock hour and minute in the user's timezone.
 */
data class ReminderSetting(
    val enabled: Boolean = true,
    val hour: Int = 21,
    val minute: Int = 0,
) {
    /** The time as a 12-hour label, e.g. "9:00 PM". */
    val label: String
        get() {
            // Maps 0 to 12, 13 to 1, and 12 to 12.
            val displayHour = ((hour + 11) % 12) + 1
            val meridiem = if (hour < 12) "AM" else "PM"
            return "%d:%02d %s".format(displayHour, minute, meridiem)
        }
}
