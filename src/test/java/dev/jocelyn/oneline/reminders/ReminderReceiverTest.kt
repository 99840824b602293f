/*
 * Sends ReminderReceiver the broadcasts the system would send — the alarm's fire intent with its
 * scheduled time, and BOOT_COMPLETED — against the app's real event store. It then checks the
 * logged ReminderFired, whether a notification was posted and which alarm was armed next. The
 * @Before waits for the start-up alarm and takes it off the shadow's queue, so any alarm seen
 * later was set by the receiver. With no compose rule here, waitFor pumps the main looper itself.
 */
package dev.jocelyn.oneline.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.reminders.ReminderEnabledChanged
import dev.jocelyn.oneline.slices.reminders.ReminderFired
import dev.jocelyn.oneline.slices.reminders.ReminderReceiver
import dev.jocelyn.oneline.slices.reminders.ReminderScheduler
import dev.jocelyn.oneline.slices.reminders.ReminderSetting
import dev.jocelyn.oneline.slices.reminders.ReminderTimeChanged
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The alarm firing and the boot callback, sent to ReminderReceiver as the system sends them. */
@RunWith(AndroidJUnit4::class)
class ReminderReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<OneLineApp>()
    private val store = app.container.eventStore
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun log() = runBlocking { store.events.first() }

    /**
     * Under Robolectric the main looper only runs queued work when it is idled, so each pass idles
     * it before checking again. After 15 seconds of wall-clock time it fails with "timed out"
     * instead of hanging.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Takes the start-up alarm away, so the receiver's re-arming shows as a fresh alarm. */
    @Before
    fun takeStartUpAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Start-up arms the alarm asynchronously, so the test waits for it before taking it.
        waitFor { alarms.peekNextScheduledAlarm() != null }
        // Unlike peek, reading nextScheduledAlarm removes the alarm from the shadow's queue.
        alarms.nextScheduledAlarm
    }

    /**
     * Seeds are appended to completion before the broadcast, so the receiver reads a log that
     * already holds them.
     */
    private fun fire(scheduledFor: Long, vararg before: DomainEvent): Long {
        runBlocking { before.forEach { store.append(it) } }
        app.sendBroadcast(
            Intent(app, ReminderReceiver::class.java)
                .setAction(ReminderScheduler.ACTION_FIRE)
                .putExtra(ReminderScheduler.EXTRA_SCHEDULED_FOR, scheduledFor),
        )
        // Waits for the re-armed alarm; a fire that never re-arms times out here.
        waitFor { alarms.peekNextScheduledAlarm() != null }
        return alarms.peekNextScheduledAlarm()!!.triggerAtTime
    }

    @Test
    fun firingRecordsNudgesAndRearmsForTheNextDay() {
        // Exact alarms are allowed, so the logged event must record exact = true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val now = System.currentTimeMillis()
        val next = fire(now)
        // Firing now must re-arm at the default setting's next occurrence from the current clock.
        assertEquals(ReminderScheduler.nextTrigger(ReminderSetting()).toInstant().toEpochMilli(), next)
        assertEquals(ReminderFired(scheduledFor = now, exact = true), log().last())
        val posted = notifications.allNotifications.single()
        // Tapping the notification must open an activity.
        assertTrue(shadowOf(posted.contentIntent).isActivity)
    }

    @Test
    fun noNudgeWhenTodayAlreadyHasALine() {
        // A line for today's date leaves nothing to nudge about, but the firing is still logged
        // and the alarm re-armed.
        fire(System.currentTimeMillis(), NoteWritten(LocalDate.now().toEpochDay(), "done"))
        assertTrue(log().last() is ReminderFired)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun aFireMeantForAnotherDayPostsNothing() {
        // Scheduled one day (86,400,000 ms) in the past, so the firing is logged but nothing is
        // posted.
        fire(System.currentTimeMillis() - 86_400_000L)
        assertTrue(log().last() is ReminderFired)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun bootRearmsFromTheLogOrCancelsWhenOff() {
        // The boot intent carries no setting, so the receiver rebuilds it from the log: 7:30, with
        // reminders still on by default.
        runBlocking { store.append(ReminderTimeChanged(7, 30)) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarms.peekNextScheduledAlarm() != null }
        val expected = ReminderScheduler.nextTrigger(ReminderSetting(hour = 7, minute = 30)).toInstant().toEpochMilli()
        assertEquals(expected, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Boot appends no event of its own, so the time change stays last.
        assertEquals(ReminderTimeChanged(7, 30), log().last())

        // Once the log says off, a later boot must cancel the 7:30 alarm set by the first boot and
        // post nothing.
        runBlocking { store.append(ReminderEnabledChanged(false)) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarms.scheduledAlarms.isEmpty() }
        assertEquals(0, notifications.allNotifications.size)
    }
}
