package dev.jocelyn.oneline.slices.journal

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.core.EventStore
import dev.jocelyn.oneline.core.PhotoStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Journal state: the day log. Notes and photos are appended as events to the
 * shared event store, and removing a photo is an event too.
 */
class JournalLogViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws if the running Application is not OneLineApp.
     */
    private val store: EventStore = (app as OneLineApp).container.eventStore

    /** The whole event log. */
    val log: StateFlow<List<DomainEvent>> = store.events
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Text is stored trimmed; blank text is still appended.
     */
    fun saveNote(epochDay: Long, text: String): Job =
        viewModelScope.launch { store.append(NoteWritten(epochDay, text.trim())) }

    /** Copies the picked photo into app storage, then attaches it to the day. */
    fun attachPhoto(epochDay: Long, source: Uri): Job =
        viewModelScope.launch {
            // Copying runs off the main thread; a null key ends the job with nothing appended.
            val key = withContext(Dispatchers.IO) { PhotoStore.copyIn(getApplication(), source) }
                ?: return@launch
            store.append(PhotoAttached(epochDay, key))
        }

    /**
     * Removal is only an event here; the stored photo file is left alone.
     */
    fun removePhoto(epochDay: Long): Job =
        viewModelScope.launch { store.append(PhotoRemoved(epochDay)) }
}
