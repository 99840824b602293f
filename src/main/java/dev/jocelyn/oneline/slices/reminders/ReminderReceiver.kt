package dev.jocelyn.oneline.slices.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.slices.journal.journalEntryFor
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Receives the daily alarm and the boot callback. On an alarm it records a
 * reminder-fired event and nudges if today's entry is still empty; in every case
 * it re-arms the alarm before finishing.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as OneLineApp
        val isBoot = intent.action == Intent.ACTION_BOOT_COMPLETED
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine below can
        // finish its storage work; the handle must be finished exactly once.
        val pending = goAsync()

        // A short-lived scope lets the receiver use suspending storage calls.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                // One snapshot of the log supplies both the setting and today's entry, so the
                // ReminderFired appended below is not in it.
                val log = app.container.eventStore.events.first()
                val setting = log.reminderSetting()

                if (!isBoot && setting.enabled) {
                    // 0L means the extra was absent, as for an intent without it.
                    val scheduledFor = intent.getLongExtra(ReminderScheduler.EXTRA_SCHEDULED_FOR, 0L)
                    app.container.eventStore.append(
                        ReminderFired(
                            scheduledFor = scheduledFor,
                            exact = ReminderScheduler.canScheduleExact(context),
                        ),
                    )
                    // Uses the system default zone, the same one used to convert scheduledFor, so
                    // the two dates compare consistently.
                    val today = LocalDate.now()
                    val firingDate =
                        if (scheduledFor > 0L) {
                            Instant.ofEpochMilli(scheduledFor).atZone(ZoneId.systemDefault()).toLocalDate()
                        } else {
                            today // no scheduled time recorded
                        }
                    // Only an alarm meant for today nudges, and only while today's entry is empty.
                    if (firingDate == today &&
                        !log.journalEntryFor(today).hasContent
                    ) {
                        ReminderNotifications.show(context)
                    }
                }

                // Runs on boot and when reminders are disabled too; a disabled setting just
                // cancels the alarm.
                ReminderScheduler.apply(context, setting)
            } finally {
                // In finally so a failing storage call still releases the broadcast.
                pending.finish()
            }
        }
    }
}
