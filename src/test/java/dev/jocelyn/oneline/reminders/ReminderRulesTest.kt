/*
 * Checks the pure reminder rules without a device: nextTrigger's choice between today and
 * tomorrow, how reminderSetting folds a log into one setting, and the 12-hour label. Times are
 * built in one fixed zone, so nextTrigger is checked against explicit instants instead of the
 * clock.
 */
package dev.jocelyn.oneline.reminders

import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.reminders.ReminderEnabledChanged
import dev.jocelyn.oneline.slices.reminders.ReminderScheduler
import dev.jocelyn.oneline.slices.reminders.ReminderSetting
import dev.jocelyn.oneline.slices.reminders.ReminderTimeChanged
import dev.jocelyn.oneline.slices.reminders.reminderSetting
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** The reminder's rules: when it next fires, what the log sets, and how the time reads. */
class ReminderRulesTest {
    private val zone = ZoneId.of("Europe/Paris")
    private fun at(day: Int, hour: Int, minute: Int, second: Int = 0) =
        ZonedDateTime.of(2026, 3, day, hour, minute, second, 0, zone)

    @Test
    fun nextTriggerIsTodayBeforeTheTimeAndTomorrowFromItOn() {
        val setting = ReminderSetting(hour = 21, minute = 30)
        // One second before 21:30 the next trigger is today's 21:30. At exactly 21:30 that moment
        // counts as passed, so the trigger moves to tomorrow.
        assertEquals(at(10, 21, 30), ReminderScheduler.nextTrigger(setting, at(10, 21, 29, 59)))
        assertEquals(at(11, 21, 30), ReminderScheduler.nextTrigger(setting, at(10, 21, 30)))
        assertEquals(at(11, 21, 30), ReminderScheduler.nextTrigger(setting, at(10, 23, 0)))
    }

    @Test
    fun reminderSettingDefaultsAndLatestWins() {
        // An empty log gives the defaults: on, at 21:00.
        assertEquals(ReminderSetting(enabled = true, hour = 21, minute = 0), emptyList<NoteWritten>().reminderSetting())
        // Each field takes the latest event of its own kind. Here the time comes from the second
        // time change (22:45) and enabled from the last toggle (false); the note in between is
        // ignored.
        val log = listOf(
            ReminderTimeChanged(6, 15),
            ReminderEnabledChanged(false),
            NoteWritten(1, "x"),
            ReminderTimeChanged(22, 45),
            ReminderEnabledChanged(true),
            ReminderEnabledChanged(false),
        )
        assertEquals(ReminderSetting(enabled = false, hour = 22, minute = 45), log.reminderSetting())
    }

    @Test
    fun labelReadsInTwelveHours() {
        // Midnight reads as 12 AM and noon as 12 PM; hours have no leading zero and minutes keep
        // two digits.
        assertEquals(
            listOf("12:05 AM", "9:00 AM", "12:00 PM", "9:30 PM"),
            listOf(0 to 5, 9 to 0, 12 to 0, 21 to 30).map { (h, m) -> ReminderSetting(hour = h, minute = m).label },
        )
    }
}
