/*
 * Derives the theme mode by replaying the shared event log and records changes by appending
 * ThemeChanged events, so a new mode reaches mode only once the store emits the updated list.
 */
package dev.jocelyn.oneline.slices.appearance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.EventStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppearanceViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be OneLineApp; otherwise construction throws
     * ClassCastException.
     */
    private val store: EventStore = (app as OneLineApp).container.eventStore

    /**
     * Holds SYSTEM until the log first emits, and stops collecting 5 seconds after the last
     * subscriber leaves.
     */
    val mode: StateFlow<ThemeMode> = store.events
        .map { it.themeMode() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ThemeMode.SYSTEM)

    /**
     * The returned Job lets callers wait until the append completes.
     */
    fun setMode(mode: ThemeMode): Job =
        viewModelScope.launch { store.append(ThemeChanged(mode)) }
}
