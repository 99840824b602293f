package dev.jocelyn.oneline.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * A pluggable suggestion source for fillable notes. Injected via [LocalNoteSuggestions];
 * [NoNoteSuggestions] is the default.
 */
internal interface NoteSuggestions {

    /** Whether a fillable note for [habitName] has suggestions at all. */
    fun appliesTo(habitName: String): Boolean

    /** Looks up suggestions matching [query]. */
    suspend fun lookUp(query: String): NoteLookup
}

/** Provides the suggestion source; defaults to [NoNoteSuggestions]. */
internal val LocalNoteSuggestions = staticCompositionLocalOf<NoteSuggestions> { NoNoteSuggestions }
