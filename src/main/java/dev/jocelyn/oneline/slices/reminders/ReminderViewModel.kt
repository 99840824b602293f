package dev.jocelyn.oneline.slices.reminders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The evening reminder's setting, read from the log; every change re-arms the alarm. */
class ReminderViewModel(app: Application) : AndroidViewModel(app) {
    private val store = (app as OneLineApp).container.eventStore

    /** Starts at the default setting, which is also what an empty log folds to. */
    val setting: StateFlow<ReminderSetting> = store.events
        .map { it.reminderSetting() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ReminderSetting())

    /** Records the switch, then arms or cancels the alarm. */
    fun setEnabled(enabled: Boolean): Job = record(ReminderEnabledChanged(enabled))

    /** Records the new time, then re-arms the alarm for it. */
    fun setTime(hour: Int, minute: Int): Job = record(ReminderTimeChanged(hour, minute))

    /** Re-arms the alarm from the log, e.g. after exact alarms were granted. */
    fun reapply(): Job = viewModelScope.launch { apply() }

    private fun record(event: DomainEvent): Job = viewModelScope.launch {
        store.append(event)
        apply()
    }

    // Read from the log rather than [setting], which may not have caught up with the append yet.
    private suspend fun apply() =
        ReminderScheduler.apply(getApplication(), store.events.first().reminderSetting())
}
