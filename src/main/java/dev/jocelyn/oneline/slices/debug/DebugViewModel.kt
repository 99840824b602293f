/*
 * Turns the app's event store into a newest-first log for the debug screen, held as a StateFlow
 * that follows the store while anyone collects it.
 */
package dev.jocelyn.oneline.slices.debug

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.EventRecord
import dev.jocelyn.oneline.core.EventStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The log from [EventStore.records], mapped newest-first — the store's order is
 * oldest-first.
 */
class DebugViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws if the app's Application class is not OneLineApp.
     */
    private val store = (app as OneLineApp).container.eventStore

    /**
     * Starts as an empty list until the store emits, then keeps collecting for five seconds after
     * the last subscriber leaves.
     */
    val records: StateFlow<List<EventRecord>> = store.records
        .map { it.asReversed() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
