package dev.jocelyn.oneline.slices.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.ZonedDateTime

/**
 * Owns both ends of the daily reminder: when it next fires, and the AlarmManager
 * entry that triggers it. The single next-fire alarm is re-armed by the receiver
 * after each fire.
 *
 * Falls back to an inexact alarm when exact alarms aren't permitted or can't be set.
 */
object ReminderScheduler {
    const val ACTION_FIRE = "dev.jocelyn.oneline.REMINDER_FIRE"
    const val EXTRA_SCHEDULED_FOR = "scheduledFor"
    private const val REQUEST_CODE = 4021

    fun apply(context: Context, setting: ReminderSetting) {
        // Create the channel before the alarm can arrive, not merely before the
        // notification is posted.
        ReminderNotifications.ensureChannel(context)
        val am = context.getSystemService(AlarmManager::class.java)!!
        // PendingIntent matching ignores extras, so this cancels the armed alarm whatever
        // scheduledFor it carries.
        am.cancel(firePendingIntent(context, scheduledFor = 0L))
        if (!setting.enabled) return

        val fireAt = nextTrigger(setting).toInstant().toEpochMilli()
        val op = firePendingIntent(context, scheduledFor = fireAt)
        // runCatching covers setExactAndAllowWhileIdle throwing, for example if exact-alarm
        // permission is revoked after the check; the alarm then falls back to inexact.
        val scheduled = canScheduleExact(context) && runCatching {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, op)
        }.isSuccess
        if (!scheduled) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, op)
        }
    }

    /** The next local moment after [now] at which the reminder should fire. */
    fun nextTrigger(setting: ReminderSetting, now: ZonedDateTime = ZonedDateTime.now()): ZonedDateTime {
        val todayAt = now
            .withHour(setting.hour)
            .withMinute(setting.minute)
            .withSecond(0)
            .withNano(0)
        // Only a time still ahead of "now" is used today; otherwise it moves to tomorrow.
        return if (todayAt.isAfter(now)) todayAt else todayAt.plusDays(1)
    }

    /**
     * Before Android 12, exact alarms need no permission.
     */
    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    private fun firePendingIntent(context: Context, scheduledFor: Long): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_SCHEDULED_FOR, scheduledFor)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
