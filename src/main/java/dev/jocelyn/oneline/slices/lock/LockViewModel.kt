/*
 * Exposes the app lock setting as state derived from the shared event store, and changes it only
 * by appending events to that store.
 */
package dev.jocelyn.oneline.slices.lock

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jocelyn.oneline.OneLineApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LockViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Assumes the Application is OneLineApp; any other Application makes this cast throw
     * ClassCastException.
     */
    private val store = (app as OneLineApp).container.eventStore

    // null until the event log has been read for the first time
    val enabled: StateFlow<Boolean?> = store.events
        .map { it.appLockEnabled() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = null)

    /**
     * enabled is not updated directly here and changes only when store.events emits; the returned
     * Job lets callers wait for the append.
     */
    fun setEnabled(enabled: Boolean): Job =
        viewModelScope.launch { store.append(AppLockChanged(enabled)) }
}
