/*
 * Turns the event store's stream and the current date into today's journal entry and streak, and
 * appends note and photo events for the current day. Each write first reads a snapshot of events,
 * so it can tell whether the journal timeline was empty and then signal onFirstEntry when the
 * reminder setting is enabled.
 */
package dev.jocelyn.oneline.slices.journal

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.slices.reminders.reminderSetting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Writes to the store; reads the live journal state. */
class TodayViewModel(app: Application) : AndroidViewModel(app) {
    private val store = (app as OneLineApp).container.eventStore

    /**
     * Recomputes whenever events or the date change. Until the first value arrives it shows an
     * empty entry for today with streak 0, and it keeps collecting for 5 seconds after the last
     * subscriber leaves.
     */
    val ui: StateFlow<TodayUi> = combine(store.events, CurrentDay.date) { events, today ->
        TodayUi(events.journalEntryFor(today), events.journalStreak(today))
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        TodayUi(JournalEntry(CurrentDay.date.value, "", null), streak = 0),
    )

    /** One-shot: fired when the first note/photo is written and the
     * reminder is enabled. */
    private val firstEntryChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * Because the channel is conflated, several sends before collection reach the collector as
     * one, and trySend does not suspend.
     */
    val onFirstEntry: Flow<Unit> = firstEntryChannel.receiveAsFlow()

    fun saveNote(text: String): Job = viewModelScope.launch {
        val cleaned = text.trim()
        val events = store.events.first()
        // Taken from the snapshot read before the append, so it reflects the journal before this
        // note.
        val wasEmpty = events.journalTimeline().isEmpty()
        // Re-read the current day at the moment of writing.
        val today = CurrentDay.refresh()
        store.append(NoteWritten(today.toEpochDay(), cleaned))
        if (wasEmpty && cleaned.isNotBlank() &&
            events.reminderSetting().enabled
        ) {
            firstEntryChannel.trySend(Unit)
        }
    }

    /** Copy the picked photo into the photo store, then attach it to today. */
    fun attachPhoto(source: Uri): Job = viewModelScope.launch {
        // The copy runs on the IO dispatcher, and a null key ends the job without appending
        // anything.
        val key = withContext(Dispatchers.IO) {
            PhotoStore.copyIn(getApplication<Application>(), source)
        } ?: return@launch
        val events = store.events.first()
        val wasEmpty = events.journalTimeline().isEmpty()
        val today = CurrentDay.refresh()
        store.append(PhotoAttached(today.toEpochDay(), key))
        // Unlike saveNote, there is no blank check here, because any stored photo key counts as a
        // first entry.
        if (wasEmpty && events.reminderSetting().enabled) {
            firstEntryChannel.trySend(Unit)
        }
    }

    fun removePhoto(): Job = viewModelScope.launch {
        store.append(PhotoRemoved(CurrentDay.refresh().toEpochDay()))
    }
}
