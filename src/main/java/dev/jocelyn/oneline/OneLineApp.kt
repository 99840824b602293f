/*
 * Sets up the app process: it creates the AppContainer first, then keeps CurrentDay in step with
 * the system clock through a receiver for date, time and time-zone changes. After that, two
 * independent jobs start on the app-wide scope. One re-applies reminder alarms from the reminder
 * setting found in the event log. The other runs the legacy journal photo migration against the
 * same store. Reading container before onCreate assigns it throws.
 */
package dev.jocelyn.oneline

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.slices.journal.migrateLegacyJournalPhotos
import dev.jocelyn.oneline.slices.reminders.ReminderScheduler
import dev.jocelyn.oneline.slices.reminders.reminderSetting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OneLineApp : Application() {

    lateinit var container: AppContainer
        private set

    // 应用生命周期作用域：从不取消，应用进程存活期间持续存在。
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        val dateChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                CurrentDay.refresh()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // Because the receiver is not exported, other apps cannot send to it, and it is never
        // unregistered here.
        ContextCompat.registerReceiver(
            this, dateChangedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // 启动对账：对闹钟重新播种，使其与既有事件日志保持一致。
        appScope.launch {
            // first() takes only the current snapshot of the log, so the alarms are reconciled
            // once rather than on every later change.
            val events = container.eventStore.events.first()
            val setting = events.reminderSetting()
            ReminderScheduler.apply(this@OneLineApp, setting)
        }
        appScope.launch {
            migrateLegacyJournalPhotos(
                context = this@OneLineApp,
                store = container.eventStore,
            )
        }
    }
}
