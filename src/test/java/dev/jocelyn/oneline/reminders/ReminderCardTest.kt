/*
 * Opens settings from MainActivity and drives the reminder card: its switch, the title's time
 * picker and the test-notification button. It checks the event log, the Robolectric alarm and
 * notification shadows, toasts and started activities. The @Before grants the notification
 * permission and opens the card, so every test starts there. armedAt is the shared check that
 * exactly one alarm exists at the time ReminderScheduler.nextTrigger computes and that it carries
 * ACTION_FIRE.
 */
package dev.jocelyn.oneline.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.slices.reminders.ReminderEnabledChanged
import dev.jocelyn.oneline.slices.reminders.ReminderScheduler
import dev.jocelyn.oneline.slices.reminders.ReminderSetting
import dev.jocelyn.oneline.slices.reminders.ReminderTimeChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

/** The reminder card's jobs, from MainActivity's settings screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi") // room for the time picker's whole dial
class ReminderCardTest {
    @get:Rule(order = 0) val freshViewModels = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<OneLineApp>()
    /**
     * alarms and notifications are Robolectric shadows of the real system services, so the tests
     * read back what the app scheduled or posted.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Takes the first emission of the store's event flow, blocking the test thread, as a snapshot
     * of the current log.
     */
    private fun log() = runBlocking { app.container.eventStore.events.first() }

    /**
     * Both helpers run AppTestKit's extensions against this test's compose rule.
     */
    private fun until(condition: () -> Boolean) = with(AppTestKit) { rule.until(condition) }

    private fun waitForText(text: String) = with(AppTestKit) { rule.shows(text) }

    /** The one armed alarm's trigger time, once the start-up or a change has armed it. */
    private fun armedAt(setting: ReminderSetting): Long {
        // The expected time comes from the same scheduler function the app uses, so the test
        // checks the alarm matches that rule rather than a fixed time.
        val expected = ReminderScheduler.nextTrigger(setting).toInstant().toEpochMilli()
        // singleOrNull is null for zero alarms or for several, so this only passes once there is
        // exactly one alarm at that time; a leftover duplicate keeps it from passing.
        until { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == expected }
        // The alarm's PendingIntent is opened through its shadow to check that it carries the fire
        // action the receiver handles.
        val intent = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent
        assertEquals(ReminderScheduler.ACTION_FIRE, intent.action)
        return expected
    }

    @Before
    fun openSettings() {
        // Granted before the app is driven, so the test-reminder path can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The gear only appears once the main screen has composed, so the test waits for it before
        // tapping.
        waitForText("⚙")
        rule.onNodeWithText("⚙").performClick()
        waitForText("Evening reminder")
    }

    @Test
    fun switchTurnsTheReminderOffAndOn() {
        // On by default: the app armed it at start.
        armedAt(ReminderSetting())
        rule.onNodeWithText("Every day at 9:00 PM  ·  tap to change").assertExists()

        // The first toggleable node on this screen is the reminder switch. OnClick is sent as a
        // semantics action, so the switch does not need to be on screen.
        rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        // Turning the reminder off must cancel the alarm, not just record the event.
        until { alarms.scheduledAlarms.isEmpty() }
        assertEquals(ReminderEnabledChanged(false), log().last())
        waitForText("Off")

        // With exact alarms refused, turning the reminder back on must still arm an alarm for the
        // same time, and the card then offers the grant.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        armedAt(ReminderSetting())
        assertEquals(ReminderEnabledChanged(true), log().last())
        waitForText("Every day at 9:00 PM  ·  tap to change")
        // Without exact alarms the grant is offered.
        rule.onNodeWithText("Allow exact alarms").performClick()
        // The grant button must start the system's exact-alarm request screen.
        assertEquals(
            android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            shadowOf(rule.activity).nextStartedActivity.action,
        )
    }

    @Test
    fun tappingTheTitleChangesTheTime() {
        // Scrolls the title into view first, since the card can sit below the fold at this screen
        // size.
        rule.onNodeWithText("Evening reminder").performScrollTo().performClick()
        waitForText("Set reminder time")
        // The picker starts at the default 9:00 PM. Choosing the 7 on the dial keeps PM, so the
        // result is hour 19, minute 0, which both the event and the alarm must reflect.
        rule.onNodeWithContentDescription("7 o'clock").performClick()
        rule.onNodeWithText("Set").performClick()

        // The dialog's Set saves asynchronously, so the event is polled for.
        until { log().lastOrNull() == ReminderTimeChanged(19, 0) }
        armedAt(ReminderSetting(hour = 19))
        waitForText("Every day at 7:00 PM  ·  tap to change")
    }

    @Test
    fun testReminderPostsNowOrSaysNotificationsAreOff() {
        rule.onNodeWithText("Send a test reminder now").performScrollTo().performClick()
        // These are checked right after the click with no wait, so the notification and the toast
        // must come from the click itself.
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("Test reminder sent — pull down to see it.", ShadowToast.getTextOfLatestToast())

        // With notifications disabled, the second tap must post nothing new, so the count stays at
        // one, and the toast says why.
        notifications.setNotificationsEnabled(false)
        rule.onNodeWithText("Send a test reminder now").performClick()
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Notifications are off."))
    }
}
