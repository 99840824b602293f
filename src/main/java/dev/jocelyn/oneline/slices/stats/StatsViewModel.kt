/*
 * Turns the shared event store's flow into a StateFlow held in the view model's scope, so
 * observers always read a current event list.
 */
package dev.jocelyn.oneline.slices.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.core.EventStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Exposes the event log as a StateFlow. */
class StatsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException unless the Application is OneLineApp.
     */
    private val store: EventStore = (app as OneLineApp).container.eventStore

    /**
     * Holds an empty list until the store emits; upstream collection stops five seconds after the
     * last subscriber leaves.
     */
    val log: StateFlow<List<DomainEvent>> = store.events
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
